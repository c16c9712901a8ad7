package com.ralreria.Naff;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, its current track and its repeat and shuffle modes. In shuffle mode
 * next and previous follow a shuffled play order; the list itself keeps its order.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
	public enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	private static final Random random = new Random();

	public String id;
	public String name;
	public String folder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;

	private final List<AudioItem> items;
	/** Play order used in shuffle mode: a permutation of the item indexes. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(String id, String name, String folder, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.items = items;
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key under which the track at index is cached: its URI. */
	public String getTrackUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Position of the current track in the play order, or -1. */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return isValidIndex(currentIndex) ? currentIndex : -1;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Moves to the next track of the play order. An ended track is repeated in ONE_TRACK mode;
	 * after the last track ALL_TRACKS starts over, the other modes stay on it.
	 * @return false when the current track did not change for lack of a next one.
	 */
	public boolean next(AdvanceType advanceType) {
		if (items.isEmpty()) {
			return false;
		}
		int position = playPosition();
		if (position == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (position + 1 < items.size()) {
			currentIndex = trackAt(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track of the play order; before the first one ALL_TRACKS goes to the
	 * last track, the other modes stay on the first.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = playPosition();
		if (position == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		if (position > 0) {
			currentIndex = trackAt(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(items.size() - 1);
			return true;
		}
		return false;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && java.util.Arrays.equals(order, other.order);
	}

	/** Both are the same screen's playlist, expanded or not. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	/** The same playlist with the same tracks in the same order, at the same current index. */
	public boolean isEquivalentTo(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		boolean same = isSamePlaylist(playlist) && size() == playlist.size() && currentIndex == playlist.currentIndex;
		for (int i = 0; same && i < size(); i++) {
			same = AudioItem.areSame(items.get(i), playlist.items.get(i));
		}
		return same;
	}

	/** The screens call this before isEquivalentTo; it keeps no results, so there is nothing to forget. */
	public static void clearMatchCache() {
	}

	/** Whether any track of the arrays is of a type that expands into more tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/** Asset tracks live in the folder named by the playlist name's leading path. */
	private static String folderOf(String name) {
		int slash = name != null ? name.lastIndexOf('/') : -1;
		return slash > 0 ? name.substring(0, slash) : "";
	}

	private static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
		}
		return tracks;
	}

	/**
	 * Builds a screen's playlist; its id is the owning screen's class name.
	 */
	public static class PlaylistBuilder {
		public String name;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			tracks.addAll(readTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(ownerClassName, name, folderOf(name), new ArrayList<AudioItem>(tracks));
			playlist.expandMode = expandMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Reads a playlist from, or writes it to, a JSON file in the app's private storage.
	 */
	public static class PlaylistLoader {
		public enum LoaderCancelState {
			NOT_CANCELLED, CANCELLED
		}

		private enum Progress {
			PENDING, RUNNING, FINISHED
		}

		public volatile LoaderCancelState cancelState = LoaderCancelState.NOT_CANCELLED;
		/** When the loaded playlist was saved, in ms since the epoch. */
		public long savedAtMillis;
		private volatile Progress progress = Progress.PENDING;
		private boolean failed;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelState == LoaderCancelState.CANCELLED;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isRunning() {
			return progress == Progress.RUNNING;
		}

		public boolean isPending() {
			return progress == Progress.PENDING;
		}

		/**
		 * Reads the file and its save time; createPlaylist then makes the playlist.
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read or holds no playlist
		 */
		public void load(Context context, String filename) throws IOException {
			progress = Progress.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				FileInputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				}
				finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				savedAtMillis = json.getLong("savedAt");
				json.getJSONArray("tracks");
			}
			catch (JSONException e) {
				failed = true;
				throw new IOException("Not a playlist: " + filename, e);
			}
			catch (IOException e) {
				failed = true;
				throw e;
			}
			finally {
				progress = Progress.FINISHED;
			}
		}

		public Playlist createPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.album = track.optString("album");
					item.artist = track.optString("artist");
					item.year = track.optString("year");
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null),
						json.optString("folder", null), items);
				loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				loaded.currentIndex = json.getInt("currentIndex");
				JSONArray order = json.getJSONArray("order");
				if (order.length() != items.size()) {
					throw new IOException("Play order does not match the tracks");
				}
				for (int i = 0; i < order.length(); i++) {
					loaded.order[i] = order.getInt(i);
				}
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e) {
				failed = true;
				throw new IOException("Not a playlist", e);
			}
		}

		/** Writes the playlist given to the constructor, with the current time as its save time. */
		public void save(Context context, String filename) throws IOException {
			progress = Progress.RUNNING;
			try {
				JSONObject out = new JSONObject();
				out.put("savedAt", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("folder", playlist.folder);
				out.put("playerState", playlist.playerState.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("expandMode", playlist.expandMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray();
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("year", item.year);
					track.put("type", item.type.name());
					tracks.put(track);
					order.put(playlist.order[i]);
				}
				out.put("order", order);
				out.put("tracks", tracks);
				FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally {
					stream.close();
				}
			}
			catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			}
			finally {
				progress = Progress.FINISHED;
			}
		}
	}

	/**
	 * Builds a playlist from a screen's arrays, fetching each remote M3U list and putting its
	 * tracks in its place.
	 */
	public static class PlaylistExpander {
		private enum Progress {
			PENDING, RUNNING, FINISHED
		}

		/** Carried over from the playlist being expanded. */
		public String folder;
		public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final String id;
		private final String name;
		private volatile Progress progress = Progress.PENDING;
		private volatile boolean cancelled;
		private Playlist playlist;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return progress == Progress.RUNNING;
		}

		public boolean isPending() {
			return progress == Progress.PENDING;
		}

		/** Expands the four parallel arrays; getPlaylist is null when a list could not be fetched or on cancel. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			progress = Progress.RUNNING;
			playlist = null;
			try {
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (AudioItem entry : readTracks(files, titles, descriptions, types)) {
					if (cancelled) {
						return this;
					}
					if (entry.type.isExpandable()) {
						tracks.addAll(fetchM3u(entry));
					}
					else {
						tracks.add(entry);
					}
				}
				if (cancelled) {
					return this;
				}
				Playlist expanded = new Playlist(id, name, folder, tracks);
				expanded.playerState = playerState;
				expanded.repeatMode = repeatMode;
				expanded.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					expanded.shuffle();
				}
				playlist = expanded;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				progress = Progress.FINISHED;
			}
			return this;
		}

		public Playlist getPlaylist() {
			return playlist;
		}

		/**
		 * Each URL line of the list becomes a remote file track, titled by its #EXTINF line or else
		 * by the list's own title.
		 */
		private List<AudioItem> fetchM3u(AudioItem entry) throws IOException {
			URL listUrl = new URL(entry.uri);
			HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
				}
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				try {
					String title = null;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
							title = line.substring(line.indexOf(',') + 1).trim();
						}
						else if (line.length() > 0 && !line.startsWith("#")) {
							String uri = new URL(listUrl, line).toString();
							tracks.add(new AudioItem(uri, title != null && title.length() > 0 ? title : entry.title,
									entry.description, AudioItem.TrackType.REMOTE_FILE));
							title = null;
						}
					}
				}
				finally {
					reader.close();
				}
				return tracks;
			}
			finally {
				connection.disconnect();
			}
		}
	}
}
