/*
 * Part of the local back-end stand-in (see BackendServer): writes the binary answers that the
 * stand-in makes itself - placeholder PNG pictures, the in-store map archive (a zip holding
 * project.xml and the floor pictures) and the in-store product suggestion database (an SQLite
 * file with one PRODUCTS table). Own code, no outside library.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Blobs {

	private Blobs() {
	}

	/**
	 * A w x h RGB picture of one solid colour with a 2 px darker frame, so that it shows on any
	 * background.
	 */
	static byte[] png(int w, int h, int rgb) throws IOException {
		int frame = (rgb >> 1) & 0x7f7f7f;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + 3 * w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) ? frame : rgb;
				row[1 + 3 * x] = (byte) (c >> 16);
				row[2 + 3 * x] = (byte) (c >> 8);
				row[3 + 3 * x] = (byte) c;
			}
			z.write(row);
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = new byte[13];
		put32(ihdr, 0, w);
		put32(ihdr, 4, h);
		ihdr[8] = 8; // bit depth
		ihdr[9] = 2; // colour type RGB
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] len = new byte[4];
		put32(len, 0, data.length);
		out.write(len, 0, 4);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		put32(len, 0, (int) crc.getValue());
		out.write(len, 0, 4);
	}

	private static void put32(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}

	/**
	 * The map archive of one store: project.xml (version, store id, floors with their picture,
	 * north orientation and control points of the walking graph) and one picture per floor.
	 * Sub-location entrances carry their section id as mapid, locid and sublocid, so that every
	 * map version rule finds them.
	 */
	static byte[] mapArchive(JSONObject map, int storeId) throws IOException, JSONException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<project version=\"").append(map.getString("version")).append("\">\n");
		xml.append("<storeid>").append(storeId).append("</storeid>\n<floors>\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		JSONArray floors = map.getJSONArray("floors");
		for (int i = 0; i < floors.length(); i++) {
			JSONObject floor = floors.getJSONObject(i);
			int level = floor.getInt("level");
			int w = floor.getInt("width");
			int h = floor.getInt("height");
			String image = "level" + level + ".png";
			xml.append("<floor level=\"").append(level).append("\">\n");
			xml.append("<background-image width=\"").append(w).append("\" height=\"").append(h).append("\">")
					.append(image).append("</background-image>\n");
			xml.append("<north-orientation>").append(floor.optDouble("north", 0)).append("</north-orientation>\n");
			xml.append("<control-points>\n");
			JSONArray points = floor.getJSONArray("points");
			for (int j = 0; j < points.length(); j++) {
				JSONObject p = points.getJSONObject(j);
				xml.append("<point type=\"").append(p.getString("type")).append("\" id=\"").append(p.getInt("id"))
						.append("\" x=\"").append(p.getDouble("x")).append("\" y=\"").append(p.getDouble("y")).append('"');
				if (p.has("mapid")) {
					String id = String.valueOf(p.getInt("mapid"));
					xml.append(" mapid=\"").append(id).append("\" locid=\"").append(id).append("\" sublocid=\"").append(id).append('"');
				}
				if (p.optBoolean("entrance")) {
					xml.append(" entrance=\"true\"");
				}
				if (p.optBoolean("exit")) {
					xml.append(" exit=\"true\"");
				}
				xml.append("><siblings>");
				JSONArray siblings = p.optJSONArray("siblings");
				for (int k = 0; siblings != null && k < siblings.length(); k++) {
					xml.append("<sibling id=\"").append(siblings.getInt(k)).append("\"/>");
				}
				xml.append("</siblings></point>\n");
			}
			xml.append("</control-points>\n</floor>\n");
			zip.putNextEntry(new ZipEntry(image));
			zip.write(png(w, h, 0xe8e4d8));
			zip.closeEntry();
		}
		xml.append("</floors>\n</project>\n");
		zip.putNextEntry(new ZipEntry("project.xml"));
		zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private static final int PAGE = 4096;

	/**
	 * An SQLite 3 file of two pages: the schema on page 1 and the table
	 * PRODUCTS(id, name, category, subcategory) on page 2, one row per product. All rows must fit
	 * in one page, which a handful of products does.
	 */
	static byte[] suggestionsDb(JSONArray products) throws JSONException {
		byte[] db = new byte[2 * PAGE];
		byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(magic, 0, db, 0, magic.length);
		put16(db, 16, PAGE);
		db[18] = 1; // file format write version
		db[19] = 1; // read version
		db[21] = 64; // payload fractions
		db[22] = 32;
		db[23] = 32;
		put32(db, 24, 1); // change counter
		put32(db, 28, 2); // pages in the file
		put32(db, 40, 1); // schema cookie
		put32(db, 44, 4); // schema format
		put32(db, 56, 1); // UTF-8
		put32(db, 92, 1); // version-valid-for = change counter
		put32(db, 96, 3031001);
		List<byte[]> schema = new ArrayList<byte[]>();
		schema.add(cell(1, new Object[] { "table", "PRODUCTS", "PRODUCTS", 2,
				"CREATE TABLE PRODUCTS (id INTEGER, name TEXT, category TEXT, subcategory TEXT)" }));
		leaf(db, 0, 100, schema);
		List<byte[]> rows = new ArrayList<byte[]>();
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			rows.add(cell(i + 1, new Object[] { p.getInt("synonym_id"), p.getString("name"),
					p.optString("category"), p.optString("subcategory") }));
		}
		leaf(db, PAGE, 0, rows);
		return db;
	}

	/** Writes a table leaf page: header at page + hdr, cell pointers after it, cells from the end. */
	private static void leaf(byte[] db, int page, int hdr, List<byte[]> cells) {
		int content = page + PAGE;
		int ptr = page + hdr + 8;
		for (byte[] c : cells) {
			content -= c.length;
			System.arraycopy(c, 0, db, content, c.length);
			put16(db, ptr, content - page);
			ptr += 2;
		}
		db[page + hdr] = 13;
		put16(db, page + hdr + 3, cells.size());
		put16(db, page + hdr + 5, content - page);
	}

	private static byte[] cell(long rowid, Object[] values) {
		ByteArrayOutputStream types = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object v : values) {
			if (v instanceof Integer) {
				int n = (Integer) v;
				varint(types, 4);
				byte[] b = new byte[4];
				put32(b, 0, n);
				body.write(b, 0, 4);
			} else {
				byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
				varint(types, 13 + 2L * s.length);
				body.write(s, 0, s.length);
			}
		}
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		varint(record, types.size() + 1);
		record.write(types.toByteArray(), 0, types.size());
		record.write(body.toByteArray(), 0, body.size());
		ByteArrayOutputStream cell = new ByteArrayOutputStream();
		varint(cell, record.size());
		varint(cell, rowid);
		cell.write(record.toByteArray(), 0, record.size());
		return cell.toByteArray();
	}

	private static void varint(ByteArrayOutputStream out, long v) {
		int n = 1;
		while (n < 8 && (v >>> (7 * n)) != 0) {
			n++;
		}
		for (int i = n - 1; i >= 0; i--) {
			out.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
		}
	}

	private static void put16(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 8);
		b[at + 1] = (byte) v;
	}
}
