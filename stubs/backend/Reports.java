// Reports of the backend stand-in: form submissions and list rows made into PDF (and Excel XML) files that it serves back.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Reports {

	/**
	 * Keeps the submission and makes its report: PDF for DEFAULT and PDF, Excel for XLS, both for
	 * BOTH. Lines are "label: value", labels taken from the form's controls in the config.
	 */
	static JsonObject submitForm(BackendServer server, BackendServer.Call call) throws IOException {
		JsonObject config = server.config();
		String formId = call.need("formId");
		JsonArray values = JsonParser.parseString(call.need("values")).getAsJsonArray();
		synchronized (server.submissions) {
			server.submissions.add(values.toString());
		}
		String title = BackendServer.label(BackendServer.findControl(config, formId), "Form",
				"tabName", "initNavigationBarTitle", "title", "formTitle", "name");
		List<String[]> lines = new ArrayList<>();
		for (JsonElement element : values) {
			JsonObject value = element.getAsJsonObject();
			String controlId = value.has("controlId") && !value.get("controlId").isJsonNull() ? value.get("controlId").getAsString() : "";
			JsonElement text = value.get("value");
			lines.add(new String[]{BackendServer.label(BackendServer.findControl(config, controlId), controlId,
					"name", "title", "text", "placeholder"), text == null || text.isJsonNull() ? "" : text.isJsonPrimitive() ? text.getAsString() : text.toString()});
		}
		String type = call.get("reportType", "DEFAULT");
		JsonArray reports = new JsonArray();
		if (!type.equals("XLS")) {
			List<String> text = new ArrayList<>();
			for (String[] line : lines) {
				text.add(line[0] + ": " + line[1]);
			}
			reports.add(report(title + ".pdf", "application/pdf",
					server.files.put(call.base, "reports/" + formId, title + ".pdf", pdf(title, text), "application/pdf")));
		}
		if (type.equals("XLS") || type.equals("BOTH")) {
			reports.add(report(title + ".xls", "application/vnd.ms-excel",
					server.files.put(call.base, "reports/" + formId, title + ".xls", excel(lines), "application/vnd.ms-excel")));
		}
		JsonObject response = new JsonObject();
		response.addProperty("result", "Success");
		response.add("report", reports);
		JsonObject root = new JsonObject();
		root.add("response", response);
		return root;
	}

	/**
	 * A PDF of the rows (field names from the data source in the config); with sendByEmail its
	 * link is also mailed to the given address.
	 */
	static JsonObject makePdf(BackendServer server, BackendServer.Call call) throws IOException {
		JsonArray items = JsonParser.parseString(call.need("items")).getAsJsonArray();
		Map<String, String> names = BackendServer.fieldNames(BackendServer.dataSourceOf(server.config(), call.number("dataSourceId", 0)));
		String title = call.get("reportName", "").trim().isEmpty() ? "Report" : call.get("reportName");
		List<String> text = new ArrayList<>();
		int number = 0;
		for (JsonElement item : items) {
			text.add("");
			text.add("Row " + (++number));
			for (Map.Entry<String, JsonElement> value : item.getAsJsonObject().entrySet()) {
				if (!value.getKey().startsWith("snappii_")) {
					text.add("  " + names.getOrDefault(value.getKey(), value.getKey()) + ": " + value.getValue().getAsString());
				}
			}
		}
		String url = server.files.put(call.base, "pdf/" + call.get("controlId", ""), title + ".pdf", pdf(title, text), "application/pdf");
		if ("1".equals(call.get("sendByEmail"))) {
			String to = call.get("emailAddress", "").trim();
			if (to.isEmpty()) {
				throw new BackendServer.Failure(400, 7, "No email address to send the report to");
			}
			synchronized (server.accounts) {
				server.accounts.outbox.add("To: " + to + "\nSubject: " + call.get("subject", title) + "\n\n" + call.get("message", "") + "\n" + url);
			}
		}
		return BackendServer.result("downloadUrl", url);
	}

	private static JsonObject report(String name, String type, String url) {
		JsonObject report = new JsonObject();
		report.addProperty("reportName", name);
		report.addProperty("reportContentType", type);
		report.addProperty("reportUrl", url);
		return report;
	}

	/** A one-sheet workbook in the Excel 2003 XML form. */
	static byte[] excel(List<String[]> lines) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" "
				+ "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Report\"><Table>");
		for (String[] line : lines) {
			xml.append("<Row>");
			for (String cell : line) {
				xml.append("<Cell><Data ss:Type=\"String\">").append(BackendServer.escape(cell)).append("</Data></Cell>");
			}
			xml.append("</Row>");
		}
		xml.append("</Table></Worksheet></Workbook>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A PDF of the title and text lines in Helvetica, A4 pages of 50 lines; long lines wrap. */
	static byte[] pdf(String title, List<String> lines) {
		List<String> wrapped = new ArrayList<>();
		for (String line : lines) {
			String rest = line;
			while (rest.length() > 90) {
				wrapped.add(rest.substring(0, 90));
				rest = rest.substring(90);
			}
			wrapped.add(rest);
		}
		List<String> pages = new ArrayList<>();
		for (int start = 0; start == 0 || start < wrapped.size(); start += 50) {
			StringBuilder content = new StringBuilder("BT /F1 16 Tf 50 790 Td (" + pdfText(title) + ") Tj /F1 10 Tf 14 TL T* T*");
			for (String line : wrapped.subList(start, Math.min(wrapped.size(), start + 50))) {
				content.append(" (").append(pdfText(line)).append(") '");
			}
			pages.add(content.append(" ET").toString());
		}
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(4 + 2 * i).append(" 0 R ");
		}
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int i = 0; i < pages.size(); i++) {
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * i) + " 0 R >>");
			byte[] stream = pages.get(i).getBytes(StandardCharsets.ISO_8859_1);
			objects.add("<< /Length " + stream.length + " >>\nstream\n" + pages.get(i) + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			write(out, String.format("%010d 00000 n \n", offset));
		}
		write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static String pdfText(String text) {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\') {
				result.append('\\').append(c);
			} else {
				result.append(c < 32 || c > 255 ? '?' : c);
			}
		}
		return result.toString();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
