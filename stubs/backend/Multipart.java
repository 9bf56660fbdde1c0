// Reader of multipart/form-data request bodies for the backend stand-in (the app's file uploads).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Multipart {

	static class Part {
		String name;
		String fileName;
		String contentType;
		byte[] data;
	}

	/** Splits the body at the boundary named in the content type; each part keeps its headers' name, file name and type. */
	static List<Part> parse(byte[] body, String contentType) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart += 2;
			int end = indexOf(body, delimiter, partStart);
			if (end < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			Part part = new Part();
			for (String header : new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = header.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					part.name = attribute(header, "name");
					part.fileName = attribute(header, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.contentType = header.substring("content-type:".length()).trim();
				}
			}
			part.data = Arrays.copyOfRange(body, headersEnd + 4, end - 2);
			parts.add(part);
			start = end;
		}
		return parts;
	}

	private static String attribute(String header, String name) {
		for (String piece : header.split(";")) {
			piece = piece.trim();
			if (piece.startsWith(name + "=")) {
				String value = piece.substring(name.length() + 1);
				return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
