package by.dalbera.util.model.download;

import java.util.List;

import lombok.Data;

/**
 * File list of an update: the files (resources) and the base URLs (repositories) they are
 * served from, tried in order.
 */
@Data
public class Repo {

    private List<String> repositories;

    private List<Metadata> resources;
}
