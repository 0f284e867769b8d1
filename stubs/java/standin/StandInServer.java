package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the servers that the PVM talks to, for runs and tests on this machine only: one
 * HTTP server on 127.0.0.1 with a path per service. Each service keeps its state and settings in
 * its own folder below the data folder.
 *
 * Start: java -cp "target/classes:target/lib/*" standin.StandInServer PORT DATA_FOLDER
 */
public final class StandInServer {

	private StandInServer() {
	}

	/**
	 * The services, each under its own path.
	 */
	static List<Service> services(File dataFolder) {
		List<Service> services = new ArrayList<>();
		// services are listed here, one per line
		services.add(new ReceiverService(dataFolder));
		services.add(new OtisService(dataFolder));
		services.add(new VersionService(dataFolder));
		services.add(new PasswordRangeService(dataFolder));
		services.add(new OcspService(dataFolder));
		services.add(new UpdateService(dataFolder));
		services.add(new ResourceHostService(dataFolder));
		services.add(new CertificateAuthorityService(dataFolder));
		return services;
	}

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()).
	 */
	public static HttpServer start(int port, File dataFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (Service service : services(dataFolder)) {
			server.createContext(service.path(), service);
		}
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
		File dataFolder = new File(args.length > 1 ? args[1] : "standin-data");
		HttpServer server = start(port, dataFolder);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + " with data in "
				+ dataFolder.getAbsolutePath());
	}
}
