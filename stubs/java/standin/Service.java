package standin;

import com.sun.net.httpserver.HttpHandler;

/**
 * One stand-in service: the path it answers under, and its handler.
 */
public interface Service extends HttpHandler {

	/**
	 * The context path, for example "/receiver".
	 */
	String path();
}
