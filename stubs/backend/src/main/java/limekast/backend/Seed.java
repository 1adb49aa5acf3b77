package limekast.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's seed data (see stubs/README.md): stubs/backend/seed.json, one plain file with the
 * deployment's app settings, roles, profile fields, forms, categories and channels, and the default
 * settings that /admin/settings changes. Its "files" are written under the served files at the start: a
 * value "#rrggbb" is a placeholder PNG of that one colour, an object a ZIP of its entries' texts (a channel's
 * cabinet), any other value the file's text. Paths that
 * start with "/" are made whole with the address the app is configured with.
 */
final class Seed {
    private final JSONObject data;
    private final String address;
    private final Path formPage;

    Seed(Path file, String address) throws IOException {
        this.data = new JSONObject(Files.readString(file));
        this.address = address;
        this.formPage = file.resolveSibling("form.html");
    }

    JSONObject object(String name) {
        return data.optJSONObject(name, new JSONObject());
    }

    JSONArray array(String name) {
        return data.optJSONArray(name, new JSONArray());
    }

    /** The item of a seed list whose key has that value, or null. */
    JSONObject find(String list, String key, long value) {
        JSONArray items = array(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optLong(key) == value) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** A whole URL for a path of the backend ("/files/a.png"); other text stays as it is. */
    String url(String path) {
        return path.startsWith("/") ? address + path : path;
    }

    /**
     * The form page of a seed form: form.html beside seed.json, with the form's title and one input per
     * field of its "fields" list; a field "name:N" takes a media file of type N (1 image, 2 video, 3 audio,
     * 4 document), which its button asks the app for.
     */
    String formPage(JSONObject form) throws IOException {
        StringBuilder inputs = new StringBuilder();
        JSONArray fields = form.optJSONArray("fields", new JSONArray());
        for (int i = 0; i < fields.length(); i++) {
            String[] field = XmppLink.escape(fields.getString(i)).split(":");
            inputs.append("<label>").append(field[0]).append("<input name=\"").append(field[0]).append("\">");
            if (field.length > 1) {
                inputs.append("<button type=\"button\" onclick=\"JsBridge.getMediaFromGalery(").append(field[1])
                        .append(",'").append(field[0]).append("')\">Choose</button>");
            }
            inputs.append("</label>\n");
        }
        return Files.readString(formPage).replace("{title}", XmppLink.escape(form.optString("formname")))
                .replace("{fields}", inputs);
    }

    /** Writes the seed's files into the served folder. */
    void writeFiles(Path dir) throws IOException {
        JSONObject files = object("files");
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            Object value = files.get(name);
            Path target = dir.resolve(name);
            if (value instanceof JSONObject) {
                JSONObject entries = (JSONObject) value;
                try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out)) {
                    for (String entry : entries.keySet()) {
                        zip.putNextEntry(new ZipEntry(entry));
                        zip.write(entries.getString(entry).replace("{address}", address).getBytes(StandardCharsets.UTF_8));
                    }
                }
            } else if (((String) value).matches("#[0-9a-fA-F]{6}")) {
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.decode((String) value));
                graphics.fillRect(0, 0, 96, 96);
                graphics.dispose();
                ImageIO.write(image, "png", target.toFile());
            } else {
                Files.writeString(target, ((String) value).replace("{address}", address), StandardCharsets.UTF_8);
            }
        }
    }
}
