// Stands in for the race data server that the race engine loads its race data from
// (string RaceDataUrl: http://race.peldarix.example:8081/race.txt, mapped to this machine by
// stubs/hosts). It serves a given race data file at /race.txt.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RaceDataServer extends StandInHttpServer {
    public static final int PORT = 8081;
    public static final String PATH = "/race.txt";

    public RaceDataServer() {
        super(PORT);
    }

    /** Serves that race data text from now on. */
    public RaceDataServer serveRace(String raceData) {
        serve(PATH, raceData.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        return this;
    }

    /** Serves that race data file from now on. */
    public RaceDataServer serveRace(Path file) throws IOException {
        serve(PATH, Files.readAllBytes(file), "text/plain; charset=utf-8");
        return this;
    }
}
