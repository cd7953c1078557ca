package no.zenriro.hvrc.rad.mcnp.http;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import no.zenriro.hvrc.rad.mcnp.McnpExecutor;

/**
 * Runs MCNP on a calculation server: the input deck is posted as text to the server's URL, which
 * answers when the run is done with a JSON object of output file names and their text (e.g.
 * {"outp": "...", "meshtal": "..."}); these are written beside the input file.
 */
public class RestServerMcnpExecutor implements McnpExecutor {

    private final String url;

    public RestServerMcnpExecutor(String url) {
        this.url = url;
    }

    @Override
    public void execute(File inputFile) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "text/plain; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofFile(inputFile.toPath()))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("MCNP server " + url + " answered " + response.statusCode() + ": " + response.body());
        }
        Map<String, String> files = new Gson().fromJson(response.body(), new TypeToken<Map<String, String>>() { }.getType());
        File dir = inputFile.getAbsoluteFile().getParentFile();
        for (Map.Entry<String, String> f : files.entrySet()) {
            // Only plain names are written, so a reply cannot reach outside the folder.
            Files.write(new File(dir, new File(f.getKey()).getName()).toPath(), f.getValue().getBytes(StandardCharsets.UTF_8));
        }
    }
}
