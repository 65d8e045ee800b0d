/*
 * Drives the VOD screen and shares MainActivity's player and post-update scheduler. show() builds
 * the rows on the first call and afterwards refreshes whichever of the rows, grid or series panel
 * is visible; the one grid is reused for categories, movies, continue watching and search results.
 * Picking a movie fetches its details and formats, picking a series fetches its seasons. play()
 * starts the shared player with this panel as PlaybackCallback, so onReady hands over the
 * PlaybackControl and onStop saves the position. handleKey receives keys from MainActivity while
 * the panel shows and returns false for those it leaves to the default handling.
 */
package lorrevel.megaplay;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.ResultTask;
import lorrevel.corelib.content.KeyValue;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.corelib.dialogs.OptionItem;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.ContentStore.SortOrder;
import lorrevel.megaplay.content.Episode;
import lorrevel.megaplay.content.Movie;
import lorrevel.megaplay.content.Season;
import lorrevel.megaplay.content.VodCategory;
import lorrevel.megaplay.content.VodSeries;
import lorrevel.megaplay.content.WatchProgress;
import lorrevel.megaplay.mplayer.MediaPlayerController;
import lorrevel.megaplay.snippets.MobileVodSearch;
import lorrevel.megaplay.snippets.SearchHost;
import lorrevel.megaplay.snippets.TvVodSearch;
import lorrevel.megaplay.snippets.VodSearch;
import lorrevel.megaplay.videoplayer.PlaybackCallback;
import lorrevel.megaplay.videoplayer.PlaybackControl;
import lorrevel.megaplay.videoplayer.StreamType;
import lorrevel.megaplay.views.EpisodeAdapter;
import lorrevel.megaplay.views.EpisodesSliderView;
import lorrevel.megaplay.views.MovieSliderView;
import lorrevel.megaplay.views.SeasonAdapter;
import lorrevel.megaplay.views.SeasonsSliderView;
import lorrevel.megatv.R;

/**
 * Movies and series. Its main menu is rows: the newest, those released this year, each movie
 * category and the series. Its sections are grids: the movie or series categories, and the movies
 * in progress (continue watching); a category or a whole row opens as a grid too. A series opens
 * to its seasons and a season's episodes; the search lists what it finds in the grid. A movie
 * plays at the format chosen among its selectable ones, an episode with the previous and next
 * episodes in the player, each from where it was left; where it stops is saved.
 */
public class VodPanel extends BasePanel implements SearchHost, PlaybackCallback, ChannelNavigator {
	private final ContentStore store;
	private final ListView rows;
	private final GridView grid;
	private final View seriesPanel;
	private final SeasonsSliderView seasons;
	private final EpisodesSliderView episodes;
	private final VodSearch search;
	/** The sources of the categories that the grid lists. */
	private String[] categorySources;
	/** The movie or episode that plays, until it stops, and the control of its playback. */
	private Movie playing;
	private PlaybackControl control;

	private final SlideItemClickListener<Movie> openMovie = new SlideItemClickListener<Movie>() {
		@Override
		public void onItemClick(Movie movie) {
			open(movie);
		}
	};

	public VodPanel(MainActivity activity) {
		super(activity);
		store = backend.getContentStore();
		rows = findView(R.id.vodMainMenuPanel);
		// Lets the slider inside each row take focus instead of the row itself.
		rows.setItemsCanFocus(true);
		grid = findView(R.id.vodGrid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid holds categories after showCategories and movies otherwise, so the
				// clicked item's type picks the action.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof VodCategory)
					openCategory((VodCategory) item);
				else
					open((Movie) item);
			}
		});
		seriesPanel = findView(R.id.vodSeriesPanel);
		seasons = findView(R.id.vodSeasons);
		seasons.setOnItemSelectedCallback(new ResultCallback<Season>() {
			@Override
			public void onResult(Season season) {
				// Moving over a season shows its episodes; clicking it sends focus to the
				// episodes.
				showEpisodes(season);
			}
		});
		seasons.setOnSlideItemClickedListener(new SlideItemClickListener<Season>() {
			@Override
			public void onItemClick(Season season) {
				episodes.requestFocus();
			}
		});
		episodes = findView(R.id.vodEpisodes);
		episodes.setOnSlideItemClickedListener(new SlideItemClickListener<Episode>() {
			@Override
			public void onItemClick(Episode episode) {
				// Episodes play at their own format, with no format choice.
				play(episode, episode.getFormat());
			}
		});
		search = MainActivity.touchMode ? new MobileVodSearch(activity, this) : new TvVodSearch(activity, this);
		search.setupFont();
		View.OnClickListener sections = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// btnVodSearch is the only other id registered below, so the last branch resets
				// the search.
				if (v.getId() == R.id.btnVodHome)
					showMainMenu();
				else if (v.getId() == R.id.btnVodMovies)
					showCategories(false);
				else if (v.getId() == R.id.btnVodSeries)
					showCategories(true);
				else if (v.getId() == R.id.btnVodProgress)
					showContinueWatching();
				else
					search.reset();
			}
		};
		for (int id : new int[] { R.id.btnVodHome, R.id.btnVodMovies, R.id.btnVodSeries, R.id.btnVodProgress, R.id.btnVodSearch })
			findView(id).setOnClickListener(sections);
	}

	@Override
	public View getPanelView() {
		return findView(R.id.vodPanel);
	}

	/**
	 * Shows the screen: the rows at first, later as it was left, with what has been watched since;
	 * the part that shows takes the keys.
	 */
	public void show() {
		getPanelView().setVisibility(View.VISIBLE);
		// No adapter means the rows were never built, so they load and take focus instead of being
		// refreshed.
		if (rows.getAdapter() == null) {
			showRows();
			return;
		}
		((BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
		if (seriesPanel.getVisibility() == View.VISIBLE) {
			// The series panel sits over the rest, so it is checked first.
			seasons.populateItems();
			episodes.populateItems();
			seasons.requestFocus();
		} else if (grid.getVisibility() == View.VISIBLE) {
			((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
			grid.requestFocus();
		} else {
			rows.requestFocus();
		}
	}

	/**
	 * Back closes a series, the search and a grid, and then the screen, back to live TV; the TV
	 * search types the keys it knows.
	 */
	public boolean handleKey(int keyCode, KeyEvent event) {
		// The TV search gets every key first while it shows; the rest of the method deals only
		// with Back.
		if (search.isSearchVisible() && search.handleKey(event))
			return true;
		// Other keys return false so MainActivity passes them on.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return false;
		// Back closes one level at a time, innermost first, and is always consumed.
		if (seriesPanel.getVisibility() == View.VISIBLE)
			seriesPanel.setVisibility(View.GONE);
		else if (search.isSearchVisible())
			search.hide();
		else if (grid.getVisibility() == View.VISIBLE)
			showMainMenu();
		else {
			hide();
			activity.showLiveTv();
		}
		return true;
	}

	private void showRows() {
		new ResultTask<List<VodRow>>() {
			@Override
			public List<VodRow> runInBackground() throws Exception {
				// Built off the UI thread; rows without movies are left out by addRow, so the list
				// can be shorter than the categories.
				List<VodRow> list = new ArrayList<>();
				addRow(list, store.recentlyAddedCategory(), store.newestMovies(ContentStore.ALL_SOURCES), SortOrder.ByDate);
				// The released row has no stored category, only a name for its header.
				VodCategory released = new VodCategory();
				released.setName(getString(R.string.vod_row_released));
				addRow(list, released, store.releasedThisYear(ContentStore.ALL_SOURCES), SortOrder.ByReleaseLatest);
				for (VodCategory category : store.movieCategories())
					addRow(list, category, store.moviesInCategory(category, ContentStore.MOVIE_SOURCES, SortOrder.ByName), SortOrder.ByName);
				addRow(list, store.seriesCategory(), store.allMovies(ContentStore.SERIES_SOURCES, SortOrder.ByName), SortOrder.ByName);
				return list;
			}

			@Override
			public void onSuccess(List<VodRow> list) {
				rows.setAdapter(new VodRowAdapter(activity, list) {
					@Override
					public View getView(int position, View view, ViewGroup parent) {
						view = super.getView(position, view, parent);
						((MovieSliderView) view.findViewById(R.id.vodRowSlider)).setOnSlideItemClickedListener(openMovie);
						return view;
					}
				});
				rows.requestFocus();
			}
		}.execute();
	}

	/** A row of the main menu, unless it has no movies. */
	private static void addRow(List<VodRow> list, VodCategory category, List<Movie> movies, SortOrder order) {
		if (movies.isEmpty())
			return;
		VodRow row = new VodRow();
		row.setCategory(category);
		row.setMovies(movies);
		row.setSortOrder(order);
		list.add(row);
	}

	private void showMainMenu() {
		grid.setVisibility(View.GONE);
		rows.setVisibility(View.VISIBLE);
		setHeaderText("");
	}

	/** A grid in the place of the rows: beside the search's keys (narrow) or over the whole width. */
	private void showGrid(BaseAdapter adapter, ViewMode mode) {
		rows.setVisibility(View.GONE);
		// Narrow leaves room for the search keys with 3 columns; wide uses 6.
		grid.setNumColumns(mode == ViewMode.Narrow ? 3 : 6);
		grid.setAdapter(adapter);
		grid.setVisibility(View.VISIBLE);
	}

	private void showCategories(final boolean series) {
		new ResultTask<List<VodCategory>>() {
			@Override
			public List<VodCategory> runInBackground() throws Exception {
				return series ? store.seriesCategories() : store.movieCategories();
			}

			@Override
			public void onSuccess(List<VodCategory> categories) {
				// Kept for openCategory, which lists a clicked category from the same sources the
				// grid came from.
				categorySources = series ? ContentStore.SERIES_SOURCES : ContentStore.MOVIE_SOURCES;
				showGrid(new VodAdapter(activity, categories), ViewMode.Wide);
				setHeaderText(getString(series ? R.string.vod_category_series : R.string.vod_category_movies));
			}
		}.execute();
	}

	private void openCategory(VodCategory category) {
		// getListOptions gives ByName both for the query and for the sort.
		showMovies(ViewMode.Wide, store.moviesInCategory(category, categorySources, getListOptions()), getListOptions());
		setHeaderText(category.getName());
	}

	/** The movies in progress, the last watched first. */
	private void showContinueWatching() {
		List<Movie> movies = new ArrayList<>();
		// Each progress entry is resolved to its stored movie by id and source; entries whose
		// movie no longer loads give null and are skipped.
		for (WatchProgress progress : store.listProgress(ContentStore.ALL_SOURCES)) {
			Movie movie = new Movie();
			movie.setId(progress.getId());
			movie.setSource(progress.getSource());
			movie = store.loadMovie(movie);
			if (movie != null)
				movies.add(movie);
		}
		showMovies(ViewMode.Wide, movies, SortOrder.ByWatched);
		setHeaderText(getString(R.string.category_recent));
	}

	public void openVodRow(VodRow row) {
		showMovies(ViewMode.Wide, row.getMovies(), row.getSortOrder());
		setHeaderText(row.getCategory().getName());
	}

	public void setProgress(Movie movie, ProgressBar bar, WatchProgress progress) {
		// Without a given progress the store is looked up; with none at all the bar hides.
		if (progress == null)
			progress = store.findProgress(movie);
		bar.setVisibility(progress == null ? View.GONE : View.VISIBLE);
		if (progress != null) {
			// Both values are divided by 1000 before the int cast, so the ratio holds: 1,800,000
			// of 3,600,000 becomes 1800 of 3600, half full.
			bar.setMax((int) (progress.getDuration() / 1000));
			bar.setProgress((int) (progress.getProgress() / 1000));
		}
	}

	public void setSeasonProgress(Season season, ProgressBar bar) {
		// Counts episodes: a season of 10 with 4 progress entries shows 4 of 10.
		bar.setMax(season.getEpisodes().size());
		bar.setProgress(store.seasonProgress(season).size());
	}

	/** A movie plays once its details are loaded, a series opens to its seasons. */
	private void open(final Movie movie) {
		if (movie instanceof VodSeries) {
			openSeries((VodSeries) movie);
			return;
		}
		new ResultTask<Movie>() {
			@Override
			public Movie runInBackground() throws Exception {
				// Details are fetched off the UI thread, and the formats chosen from come with
				// them.
				return store.fetchMovieDetails(movie);
			}

			@Override
			public void onSuccess(Movie details) {
				chooseFormat(details);
			}

			@Override
			public void onError(Exception e) {
				showError(e);
			}
		}.execute();
	}

	/** Plays a movie at the format that the user picks, when it has more than one. */
	private void chooseFormat(final Movie movie) {
		List<VideoFormat> formats = movie.getFormat().getSelectableFormats();
		// A single format plays at once without a dialog.
		if (formats.size() == 1) {
			play(movie, formats.get(0));
			return;
		}
		List<OptionItem> options = new ArrayList<>();
		for (VideoFormat format : formats)
			options.add(new OptionItem(format.name(), format.getLabel(activity)));
		ModalDialogs.showOptionList(activity, getString(R.string.vod_choose_format), options, new ResultCallback<KeyValue>() {
			@Override
			public void onResult(KeyValue item) {
				play(movie, VideoFormat.valueOf(item.getKey()));
			}
		});
	}

	private void openSeries(final VodSeries series) {
		new ResultTask<VodSeries>() {
			@Override
			public VodSeries runInBackground() throws Exception {
				return store.fetchSeriesDetails(series);
			}

			@Override
			public void onSuccess(VodSeries details) {
				SeasonAdapter adapter = new SeasonAdapter(activity);
				// The first season's episodes show at once, before any season is selected, and
				// focus starts on the seasons.
				adapter.setItems(details.getSeasons());
				seriesPanel.setVisibility(View.VISIBLE);
				seasons.setAdapter(adapter);
				showEpisodes(details.getSeasons().get(0));
				seasons.requestFocus();
				setHeaderText(details.getName());
			}

			@Override
			public void onError(Exception e) {
				showError(e);
			}
		}.execute();
	}

	private void showEpisodes(Season season) {
		EpisodeAdapter adapter = new EpisodeAdapter(activity);
		adapter.setItems(season.getEpisodes());
		episodes.setAdapter(adapter);
	}

	private void showError(Exception e) {
		activity.logError(e);
		ModalDialogs.showMessage(activity, e.getMessage());
	}

	/**
	 * Plays a movie or an episode where it was left; an episode with the one after it (which its
	 * end also plays) and the one before it in the player's navigation.
	 */
	private void play(Movie movie, VideoFormat format) {
		MediaPlayerController player = activity.player;
		// The current stream is stopped before playing and control are replaced.
		player.stop();
		activity.postUpdates.stop();
		// The panel hides while the video plays; MainActivity's Back action calls show() to bring
		// it back.
		hide();
		// Looked up before playback; without a saved position the item starts at 0.
		WatchProgress progress = store.findProgress(movie);
		playing = movie;
		// Cleared until onReady supplies the new stream's control, so onStop can't read a previous
		// one.
		control = null;
		player.setPlaybackCallback(this);
		player.init();
		if (movie instanceof Episode) {
			Episode episode = (Episode) movie;
			// Only episodes get neighbours and the series name as the stream name.
			player.setNextEpisode(store.nextEpisode(episode));
			player.setPreviousEpisode(store.previousEpisode(episode));
			player.setStreamName(episode.getSeason().getSeries().getName());
		}
		// This panel navigates episodes through selectEpisode; movies get no navigator.
		player.setChannelNavigator(movie instanceof Episode ? this : null);
		player.play(movie, StreamType.VOD, new UrlChannelInfo(movie.getUrl(format)), progress == null ? 0 : progress.getProgress(), format);
		player.setTitle(movie.getTitle());
		activity.findViewById(R.id.videoSurface).requestFocus();
	}

	@Override
	public void selectEpisode(Episode episode, boolean automatic) {
		// The chosen episode plays like a click, at its own format and from its saved position.
		play(episode, episode.getFormat());
	}

	@Override
	public void onReady(PlaybackControl control) {
		// Kept so onStop can read the position and duration.
		this.control = control;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onCompleted() {
	}

	/** Saves where the movie or episode stopped; an episode's under its series and season. */
	@Override
	public void onStop() {
		// Nothing is saved before onReady, or once this item's progress has been saved.
		if (playing == null || control == null)
			return;
		WatchProgress progress = new WatchProgress();
		progress.setId(playing.getId());
		progress.setSource(playing.getSource());
		progress.setProgress(control.getCurrentPosition());
		progress.setDuration(control.getDuration());
		progress.setWatched(System.currentTimeMillis());
		if (playing instanceof Episode) {
			Season season = ((Episode) playing).getSeason();
			progress.setSeriesId(season.getSeries().getId());
			progress.setSeasonId(season.getId());
		}
		store.saveProgress(progress);
		// Cleared so a later stop doesn't save the same item again.
		playing = null;
	}

	@Override
	public void showMovies(ViewMode mode, List<Movie> movies, SortOrder order) {
		// The store sorts the movies by the given order before the grid shows them.
		showGrid(new ProgressVodAdapter(activity, store.sortVodItems(movies, order)), mode);
	}

	@Override
	public SortOrder getListOptions() {
		return SortOrder.ByName;
	}

	@Override
	public void setSearching(boolean searching) {
		// INVISIBLE rather than GONE keeps the layout from shifting as the indicator toggles.
		findView(R.id.vodLoading).setVisibility(searching ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setSearchActive(boolean active) {
		// The series panel closes and the grid shows only while the search is active, emptied of
		// what it listed before.
		seriesPanel.setVisibility(View.GONE);
		grid.setVisibility(active ? View.VISIBLE : View.GONE);
		clearResults();
	}

	@Override
	public void setHeaderText(String text) {
		((TextView) findView(R.id.vodHeaderText)).setText(text);
	}

	@Override
	public void clearResults() {
		// A null adapter empties the grid.
		grid.setAdapter(null);
	}
}
