// Files the backend stand-in serves under /files/: uploads, made reports and a generated placeholder image, kept in memory.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

class FileStore {

	static class Stored {
		final String type;
		final byte[] data;

		Stored(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	private final Map<String, Stored> files = new ConcurrentHashMap<>();
	private final AtomicInteger next = new AtomicInteger();

	/**
	 * Keeps the data under folder/n/name and returns its URL. Folder and name are reduced to
	 * letters, digits, '.', '-' and '_' so the URL needs no encoding.
	 */
	String put(String base, String folder, String name, byte[] data, String type) {
		String key = safe(folder) + "/" + next.incrementAndGet() + "/" + safe(name);
		files.put(key, new Stored(type, data));
		return base + "/files/" + key;
	}

	Stored get(String key) {
		return files.get(key);
	}

	/** URL of a small solid PNG, made on first use; used for icons, logos and item images. */
	String placeholder(String base) {
		files.computeIfAbsent("images/placeholder.png", key -> new Stored("image/png", png()));
		return base + "/files/images/placeholder.png";
	}

	private static byte[] png() {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, new Color(0x33, 0x66, 0x99).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static String safe(String text) {
		String result = text == null ? "" : text.replaceAll("[^A-Za-z0-9._/-]", "_").replace("..", "_");
		return result.isEmpty() ? "file" : result;
	}
}
