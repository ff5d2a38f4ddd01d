package kd.bos.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Runs a scenario of the scenarios/ folder through the host runner, as the README does. */
public final class Scenarios {
    private Scenarios() {
    }

    public static String run(String name) {
        try {
            return HostRunner.run(new String(Files.readAllBytes(Paths.get("scenarios", name + ".json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The lines printed for action n (1-based), or for the opening when n is 0. */
    public static String step(String output, int n) {
        String[] parts = output.split("(?m)^== ");
        return parts.length > n + 1 ? parts[n + 1] : "";
    }
}
