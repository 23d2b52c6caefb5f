package by.dalbera.http.upload.download.downloader;

import by.dalbera.http.download.handler.PostHandler;
import by.dalbera.util.model.download.Metadata;
import by.dalbera.util.model.download.Repo;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * One download job: the files still to fetch (repo), the directory they go to (ending with a
 * separator), the handlers run on every finished file, and the size of the whole repo.
 */
@Getter
@Setter
public class DownloaderContainer {

    private Repo repo;

    private String destinationRepositories;

    private List<? extends PostHandler> handlers = List.of();

    private long allSize;

    /**
     * Takes the size of all files of the repo, including those already present.
     */
    public void containerAllSize(Repo repo) {
        allSize = repo.getResources().stream().mapToLong(Metadata::getSize).sum();
    }

    /**
     * Sets a copy of the repo that lists only the files missing in dir, or shorter there than
     * their size (an interrupted download).
     */
    public void filterNotExistResoursesAndSetRepo(Repo repo, String dir) {
        Repo missing = new Repo();
        missing.setRepositories(repo.getRepositories());
        missing.setResources(repo.getResources().stream()
                .filter(m -> {
                    File file = new File(dir + m.getPath());
                    return !file.exists() || file.length() < m.getSize();
                })
                .collect(Collectors.toList()));
        this.repo = missing;
    }
}
