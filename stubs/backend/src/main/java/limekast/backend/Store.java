package limekast.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The backend stand-in's own data (see stubs/README.md): a directory under the runtime directory, holding
 * named tables as properties files, each saved whole through a temporary file.
 */
final class Store {
    private final Path dir;

    Store(Path dir) throws IOException {
        this.dir = Files.createDirectories(dir);
    }

    Path dir() {
        return dir;
    }

    synchronized Properties load(String table) throws IOException {
        Properties properties = new Properties();
        Path file = dir.resolve(table + ".properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    synchronized void save(String table, Properties properties) throws IOException {
        Path temp = dir.resolve(table + ".properties.tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            properties.store(out, null);
        }
        Files.move(temp, dir.resolve(table + ".properties"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
