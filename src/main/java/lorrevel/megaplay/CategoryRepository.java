/*
 * Holds the category list for one content source type. It parses categories from JSON and can
 * store them through the backend's ContentStore along with an update timestamp. The in-memory list
 * always has Favorites and All placed at its head. setCategories replaces the list, and
 * parseCategories turns a JSON array into Category objects for it.
 */
package lorrevel.megaplay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorrevel.megatv.R;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.ContentStore;

public class CategoryRepository {

	private final ContentStore.SourceType sourceType;
	private final Backend backend;

	public CategoryRepository(Backend backend, ContentStore.SourceType sourceType) {
		this.backend = backend;
		this.sourceType = sourceType;
	}

	/**
	 * 120 × 60 × 1000 = 7,200,000 ms.
	 */
	private static final long CACHE_MILLIS = 120*60*1000; // 2 hours

	long lastLoaded = 0;

	/**
	 * getCategories returns this list itself, so callers see later replacements in place rather
	 * than a snapshot.
	 */
	final List<Category> categories = new ArrayList<Category>();

	/**
	 * Inserts at fixed indices, so Favorites ends at 0 and All at 1 ahead of the parsed entries;
	 * it must follow a clear, or the special entries would appear twice.
	 */
	private void addSpecialCategories() {
		this.categories.add(0, createFavoritesCategory());
		this.categories.add(1, createAllCategory());
	}

	/**
	 * category_id and category_name are required and throw JSONException when absent. The icon and
	 * event flag use opt getters, which fall back to an empty string and false.
	 */
	public static Category parseCategory(JSONObject json) throws JSONException {
		Category category = new Category();
		category.setId(json.getString("category_id"));
		category.setName(json.getString("category_name"));
		category.setIcon(json.optString("category_icon"));
		category.setEvent(json.optBoolean("category_is_event"));
		return category;
	}

	private Category createAllCategory() {
		Category category = new Category();
		category.setId(ContentStore.ALL_CATEGORY);
		category.setName(backend.getContext().getString(R.string.category_all));
		return category;
	}

	private Category createFavoritesCategory() {
		Category category = new Category();
		category.setId(ContentStore.FAVORITES_CATEGORY);
		category.setName(backend.getContext().getString(R.string.category_favorites));
		return category;
	}

	private void saveCategories() {
		ContentStore db = getDatabase();
		db.replaceCategories(sourceType, categories);
		// The timestamp key is per content type: "categoriesUpdateTime" plus the source type's key.
		db.saveConfigLong(null, ContentStore.CATEGORIES_UPDATE_TIME_KEY + sourceType.key(), System.currentTimeMillis());		
	}

	/**
	 * Any malformed element aborts the whole parse with its exception, and no partial list is
	 * returned.
	 */
	public List<Category> parseCategories(JSONArray json) throws Exception {
		List<Category> result = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			result.add(parseCategory(json.getJSONObject(i)));
		}
		return result;
	}


	/**
	 * Saving, when asked, happens before the special entries are added, so the stored list
	 * never holds Favorites or All; the list in memory always has them.
	 */
	public void setCategories(List<Category> categories, boolean saveToDatabase) {
		this.categories.clear();
		this.categories.addAll(categories);
		if (saveToDatabase) {
			saveCategories();
		}
		addSpecialCategories();
	}

	private ContentStore getDatabase() {
		return backend.getContentStore();
	}

	public List<Category> getCategories() {
		return categories;
	}
}
