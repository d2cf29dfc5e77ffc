/*
 * Stand-in for the card-reading (OCR) service that the app posts card photos to (/ocr/cardUpload.do,
 * field file = Base64 JPEG). Reads the photo with Debian's tesseract (chi_sim+eng) and sorts its lines
 * into the card fields the app reads (NameCard's JSON keys); serverId -1 when nothing usable was read.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CardReader {
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern PHONE = Pattern.compile("(\\+?86[\\s-]?)?\\(?\\d[\\d\\s()-]{5,}\\d");
	private static final Pattern WEB = Pattern.compile("(?i)(www\\.|https?://)\\S+");
	private static final Pattern FAX = Pattern.compile("(?i)传真|fax|^f\\s*[:：]");
	private static final Pattern COMPANY = Pattern.compile(
			"公司|集团|有限|研究院|事务所|银行|(?i)\\b(co\\.|ltd|inc|corp|company|group|limited)\\b");
	private static final Pattern ADDRESS = Pattern.compile(
			"地址|[省市区].*[路街道号]|(?i)\\b(road|rd\\.|street|avenue|floor|address)\\b");
	private static final Pattern JOB = Pattern.compile("经理|总监|主管|总裁|董事|工程师|主任|顾问|专员|"
			+ "(?i)\\b(ceo|cto|cfo|manager|director|engineer|president|consultant|sales)\\b");
	private static final Pattern LABEL = Pattern.compile("^(?i)(地址|网址|address|add|web|website)\\s*[:：]?\\s*");
	private static int nextId = 1;

	private CardReader() {
	}

	static synchronized Map<String, Object> read(String base64) {
		Map<String, Object> card = new LinkedHashMap<>();
		try {
			if (base64 != null) {
				card = sort(ocr(Base64.getMimeDecoder().decode(base64)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, Object> result = new LinkedHashMap<>();
		// A card with no sorted field gives serverId -1 and no card key; each read card takes the
		// next id, counting up from 1.
		result.put("serverId", card.isEmpty() ? -1 : nextId++);
		if (!card.isEmpty()) {
			result.put("card", card);
		}
		return Map.of("Result", result);
	}

	private static String[] ocr(byte[] jpeg) throws Exception {
		Path f = Files.createTempFile("card", ".jpg");
		try {
			Files.write(f, jpeg);
			Process p = new ProcessBuilder("tesseract", f.toString(), "stdout", "-l", "chi_sim+eng")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			return out.split("\\R");
		} finally {
			Files.deleteIfExists(f);
		}
	}

	/** Sorts the read lines into NameCard's keys. */
	static Map<String, Object> sort(String[] lines) {
		Map<String, Object> card = new LinkedHashMap<>();
		List<String> emails = new ArrayList<>(), mobiles = new ArrayList<>(), others = new ArrayList<>();
		for (String raw : lines) {
			// tesseract puts spaces between Chinese characters
			String line = raw.replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			Matcher m = EMAIL.matcher(line);
			if (m.find()) {
				do {
					emails.add(m.group());
				} while (m.find());
				continue;
			}
			m = WEB.matcher(line);
			if (m.find()) {
				card.putIfAbsent("HomePage", m.group());
				continue;
			}
			boolean phone = false;
			// Separators and runs of two or more spaces become |, so two numbers on one line, as
			// 010-1234567 / 13800138000, match apart.
			for (m = PHONE.matcher(line.replaceAll("\\s{2,}|[/,，;；、|]", "|")); m.find();) {
				// Only the digits are kept, and a leading 86 is dropped only before an 11-digit
				// number starting with 1: +86 138 0013 8000 gives 13800138000.
				String n = m.group().replaceAll("\\D", "").replaceFirst("^86(?=1\\d{10}$)", "");
				if (n.length() < 7 || n.length() > 13) {
					continue;
				}
				phone = true;
				if (n.matches("1[3-9]\\d{9}")) {
					mobiles.add(n);
				} else if (FAX.matcher(line).find()) {
					card.putIfAbsent("FaxPhone", n);
				} else if (!card.containsKey("OfficePhone")) {
					card.put("OfficePhone", n);
				} else {
					others.add(n);
				}
			}
			if (phone) {
				continue;
			}
			if (COMPANY.matcher(line).find()) {
				card.putIfAbsent("Company", line);
			} else if (ADDRESS.matcher(line).find()) {
				card.putIfAbsent("CompanyAddress", LABEL.matcher(line).replaceFirst(""));
			} else if (JOB.matcher(line).find()) {
				card.putIfAbsent("Job", line);
			} else if (line.matches("\\p{IsHan}{2,4}")) {
				card.putIfAbsent("chineseName", line);
			} else if (line.matches("[A-Z][a-zA-Z'-]+(\\s+[A-Z][a-zA-Z'.-]*){1,2}")) {
				card.putIfAbsent("englishName", line);
			}
		}
		String[] emailKeys = { "EmailAddress", "Email2nd", "Email3rd" };
		for (int i = 0; i < emails.size() && i < 3; i++) {
			card.put(emailKeys[i], emails.get(i));
		}
		if (!mobiles.isEmpty()) {
			card.put("MobilePhone", mobiles.remove(0));
		}
		mobiles.addAll(others);
		String[] otherKeys = { "OtherPhone1st", "OtherPhone2nd", "OtherPhone3rd" };
		for (int i = 0; i < mobiles.size() && i < 3; i++) {
			card.put(otherKeys[i], mobiles.get(i));
		}
		return card;
	}
}
