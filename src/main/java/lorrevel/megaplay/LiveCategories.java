/*
 * Refreshes the live category list from the server and serves it from a local CategoryRepository
 * for the LIVE source. refresh fetches the category JSON through Backend, parses each object with
 * CategoryRepository.parseCategory and stores the list, all inside one background task. getItems
 * returns whatever the repository holds, so it shows the old list until a refresh has stored a new
 * one.
 */
package lorrevel.megaplay;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.JsonCallback;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.ContentStore;

/**
 * Loads live TV categories from the backend into a LIVE category repository.
 */
public class LiveCategories {
    private final Backend backend;

    private final CategoryRepository liveStore;
    private CategoryRepository store;

    Set<String> knownIds = new HashSet<>();

    public LiveCategories(Backend backend) {
        this.backend = backend;
        liveStore = new CategoryRepository(backend, ContentStore.SourceType.LIVE);
    }

    public void refresh(final ActionCallback callback) {
        // The parser supplies only the parsing of one object; parseList applies it to the whole
        // reply.
        final JsonCallback<Category> parser = new JsonCallback<Category>() {
            @Override
            public Category parse(JSONObject root) throws Exception {
                return CategoryRepository.parseCategory(root);
            }
        };
        // Fetching and parsing run in a background task. The caller's callback fires from
        // onComplete.
        new BackgroundTask() {
            @Override
            public void runInBackground() throws Exception {
                // The network call and the parsing stay off the calling thread. An exception at
                // either step stops before setCategories, so the repository keeps its previous
                // list.
                String json = backend.getLiveCategoriesJson();
                List<Category> list = parser.parseList(json);
                liveStore.setCategories(list, true);
            }

            @Override
            public void onComplete() {
                callback.onPositive();
            }
        }.execute();
    }

    /**
     * Reads from the repository, not from the network.
     */
    public List<Category> getItems() {
        return liveStore.getCategories();
    }
}
