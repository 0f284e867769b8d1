package nl.dorvolio.syrira.pvm.gui.swing.images;

import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceEditor;

/**
 * {@link ImageLoader} does what it says: given the location of an image,
 * load the image using a {@link ResourceEditor}.
 * 
 */
public class ImageLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ImageLoader.class);

	public static final String DEFAULT_IMAGE_PACKAGE = "nl/syrira/gui/swing/images/";

	/**
	 * Retrieves the image url using the {@link ResourceEditor} (needed when using the *.jar file).
	 *
	 * @param location
	 *            - The absolute path of the image location (e.g.:
	 *            classpath:/nl/dorvolio/syrira/pvm/gui/swing/images/SyriRa- Logo_mei2004.gif)
	 * @return The URL of the image, or null if it could not be found or retrieved
	 */
	public static URL getImageURL(final String location) {
		// ResourceEditor turns prefixed locations such as "classpath:..." into a Resource, so
		// images inside the jar are found as well.
		final ResourceEditor resourceEditor = new ResourceEditor();
		resourceEditor.setAsText(location);
		final Resource imageResource = (Resource) resourceEditor.getValue();
		// A missing resource gives null with a warning rather than an exception; every caller has
		// to handle null.
		if (!imageResource.exists()) {
			LOGGER.warn("file for location: {} does not exist", location);
			return null;
		} else {
			URL url = null;
			try {
				url = imageResource.getURL();
			} catch (final IOException e) {
				// An unreadable URL also ends as null, after logging the cause.
				LOGGER.warn("could not retrieve URL for location: {}", location, e);
			}
			return url;
		}
	}

	/**
	 * Retrieves an image using the {@link ResourceEditor}.
	 *
	 * @param location
	 *            - The absolute path of the image location (e.g.:
	 *            classpath:/nl/dorvolio/syrira/pvm/gui/swing/images/SyriRa- Logo_mei2004jpg)
	 * @return The Image as icon
	 */
	public static ImageIcon getImage(final String location) {
		final URL imageURL = getImageURL(location);
		// No icon is built for a missing image; null is passed on to the caller.
		if (imageURL == null) {
			return null;
		}
		return new ImageIcon(imageURL);
	}

	/**
	 * Retrieves an image from the default images location (see
	 * {@link #DEFAULT_IMAGE_PACKAGE}) using the {@link ResourceEditor}.
	 *
	 * @param fileName
	 *            - The name of the image (e.g. SyriRa-Logo_mei2004.jpg,
	 *            something that corresponds to the image in the
	 *            'gui/swing/images/' dir).
	 * @return The Image as icon
	 */
	public static ImageIcon getImageFromDefaultPackage(final String fileName) {
		// The package path already ends in '/', so fileName must be a bare name without a leading
		// slash.
		return ImageLoader.getImage(DEFAULT_IMAGE_PACKAGE + fileName);
	}
}
