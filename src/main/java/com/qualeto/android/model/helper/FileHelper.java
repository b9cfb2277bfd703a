package com.qualeto.android.model.helper;

import android.content.Context;
import android.os.Environment;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.protocol.HTTP;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

@Singleton
public class FileHelper {
	private Context context;
	private JacksonMapper jacksonMapper;
	private String privateCachePath;
	/**
	 * Shared by every instance. Set once by getStorageDirectory and kept for the life of the
	 * process.
	 */
	private static File base;

	private static final Logger logger = new Logger(FileHelper.class);

	@Inject
	public FileHelper(Context context, JacksonMapper jacksonMapper) {
		this.context = context;
		this.jacksonMapper = jacksonMapper;
	}

	public void setPrivateCachePath(String privateCachePath) {
		this.privateCachePath = privateCachePath;
	}

	/**
	 * A missing or unreadable file becomes an empty default node instead of an IOException.
	 * Malformed content still throws JacksonException.
	 */
	private JsonNode read(String path, Type type) throws JacksonException {
		String result;
		try {
			result = readAsString(path);
		} catch (IOException e) {
			logger.d(e.getMessage());
			result = getDefaultJson(type);
		}
		return jacksonMapper.createNode(result);
	}

	public String readAsString(String path, boolean isPrivate)
			throws IOException {
		return FileUtils.readFileToString(getCacheFile(path, isPrivate),
				HTTP.UTF_8);
	}

	/**
	 * read file as string; if the file not found, try to find it from user
	 * private folder
	 */
	private String readAsString(String path) throws IOException {
		File cacheFile = getCacheFile(path, false);
		String result = null;
		try {
			result = FileUtils.readFileToString(cacheFile, HTTP.UTF_8);
		} catch (FileNotFoundException e) {
			File privateFile = getCacheFile(path, true);
			// With privateCachePath null, both lookups resolve to the same file, so the miss is
			// rethrown rather than read twice.
			if (privateFile.equals(cacheFile)) {
				throw e;
			}
			logger.d("Read " + path + " from user private folder.");

			result = FileUtils.readFileToString(privateFile, HTTP.UTF_8);
		}

		return result;
	}

	public <V> V read(String path, TypeReference<V> valueTypeRef,
			String fieldName) throws JacksonException {
		return jacksonMapper.fromJson(read(path, valueTypeRef.getType()),
				valueTypeRef, fieldName);
	}

	public <V> V read(String path, Class<V> valueClass, String fieldName)
			throws JacksonException {
		return jacksonMapper.fromJson(read(path, (Type) valueClass), valueClass,
				fieldName);
	}

	public <V> V read(String path, Class<V> valueClass) throws JacksonException {
		String result;
		try {
			result = readAsString(path);
		} catch (IOException e) {
			logger.d(e.getMessage());
			result = getDefaultJson(valueClass);
		}
		return jacksonMapper.fromJson(result, valueClass);
	}

	public <V> V read(String path, TypeReference<V> valueTypeRef)
			throws JacksonException {
		String result;
		try {
			result = readAsString(path);
		} catch (IOException e) {
			logger.d(e.getMessage());
			result = getDefaultJson(valueTypeRef.getType());
		}
		return jacksonMapper.fromJson(result, valueTypeRef);
	}

	/**
	 * Only a parameterized non-Map type gets an array. For example, List<Foo> gets "[]", while
	 * Map<String, Foo>, Foo.class and Foo[].class all get "{}" because a plain Class is not a
	 * ParameterizedType.
	 */
	private String getDefaultJson(Type type) {
		String result = "{}";
		if (type instanceof ParameterizedType) {
			Class<?> cls = (Class<?>) ((ParameterizedType) type).getRawType();
			if (!Map.class.isAssignableFrom(cls)) {
				result = "[]";
			}
		}
		return result;
	}

	/**
	 * Falls back to application storage, public first and then private, when external storage is
	 * unmounted or the file is absent there.
	 */
	public String readFromExternalStorage(String src) throws IOException {
		String result;
		File file = new File(Environment.getExternalStorageDirectory(), src);
		if (isExtStorageAvailable() && file.exists()) {
			result = FileUtils.readFileToString(file, HTTP.UTF_8);
		} else {
			logger.w("Pull back to read " + src + " from application storage.");
			result = readAsString(src);
		}

		return result;
	}

	public boolean isExtStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public void writeToExternalStorage(String data, String dest)
			throws IOException {
		if (isExtStorageAvailable()) {
			FileUtils.writeStringToFile(new File(Environment
					.getExternalStorageDirectory(), dest), data, HTTP.UTF_8);
		} else {
			logger.w("Pull back to save " + dest + " into application storage.");
			write(data, dest, false);
		}
	}

	/**
	 * Save the Data to private file with a temporary file first, then rename
	 * it to the target file.
	 * 
	 * @return false if nothing was written or the rename failed
	 */
	public boolean safeWrite(Object data, String path) throws IOException {
		// The data is written to "<path>.tmp" in the private folder and then renamed to the
		// private target. Null data, or data that serializes to an empty string, writes nothing
		// and returns false.
		File file = write(data, path + ".tmp", true);
		return file == null ? false : file.renameTo(getCacheFile(path, true));
	}

	public File write(Object data, String path) throws IOException {
		return write(data, path, true);
	}

	public File write(Object data, String path, boolean isPrivate)
			throws IOException {
		return data == null ? null : write(jacksonMapper.toJson(data), path,
				isPrivate);
	}

	/**
	 * write file
	 * 
	 * @return File the file that is being written. NULL if the data is empty.
	 */
	public File write(String data, String path, boolean isPrivate)
			throws IOException {
		// Empty data returns before the file is opened, so an existing file is left untouched.
		if (StringUtils.isEmpty(data))
			return null;
		File f = getCacheFile(path, isPrivate);
		FileOutputStream outputStream;
		try {
			outputStream = FileUtils.openOutputStream(f);
		} catch (IOException e) {
			// retry once if the parent folder exists
			File parent = f.getParentFile();
			if (parent != null && parent.exists()) {
				outputStream = FileUtils.openOutputStream(f);
			} else {
				throw e;
			}
		}
		FileLock lock = null;
		try {
			// Blocks until an exclusive lock on the file is held. The lock is released before the
			// stream is closed.
			lock = outputStream.getChannel().lock();
			outputStream.write(data.getBytes(HTTP.UTF_8));
		} finally {
			if (lock != null) {
				lock.release();
			}
			outputStream.close();
		}

		return f;
	}

	public boolean delete(String path, boolean isPrivate) {
		return FileUtils.deleteQuietly(getCacheFile(path, isPrivate));
	}

	/**
	 * Checks only the non-private location, not the private fallback that readAsString also tries.
	 */
	public boolean exists(String path) {
		return getCacheFile(path, false).exists();
	}

	public File getCacheFile(String path, boolean isPrivate) {
		File base = getStorageDirectory(context);
		if (isPrivate && privateCachePath != null) {
			base = new File(base, privateCachePath);
		}
		return new File(base, path);
	}

	/**
	 * 返回给定路径文件的上次修改时间，文件不存在时返回null
	 */
	public Date getFileLastModifiedTime(String fileName, boolean isPrivate) {
		Date lastModified = null;
		File file = getCacheFile(fileName, isPrivate);
		if (file.exists()) {
			lastModified = new Date(file.lastModified());
		}
		return lastModified;
	}

	/**
	 * Cached storage root; falls back to the cache dir when external storage
	 * is not mounted.
	 */
	public static File getStorageDirectory(Context context) {
		// The first resolved directory is cached, so later calls ignore their context. If external
		// storage was unmounted at that first call, the cache dir stays in use even after it
		// mounts.
		if (base != null) {
			return base;
		} else {
			base = context.getExternalFilesDir(null);
			if (base == null) {
				logger.d("External storage havs not currently been mounted.");
				base = context.getCacheDir();
			}
			return base;
		}
	}

	public static File getOutputMediaDirectory() {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory(), "appmedia");
		if (!mediaStorageDir.exists()) {
			// If the folder cannot be created, the external storage root is returned instead.
			if (!mediaStorageDir.mkdirs()) {
				logger.d("failed to create '"
						+ "appmedia"
						+ "' directory, return sdcard root directory");
				return Environment.getExternalStorageDirectory();
			}
		}

		return mediaStorageDir;
	}

	/**
	 * Distinct URLs with equal hashCode share one file. The hash may be negative, e.g.
	 * "img/-12345".
	 */
	public static String filePath(String folder, String url) {
		return folder + "/" + url.hashCode();
	}

	public static File getImageCacheFile(Context context, String url) {
		return AQUtility.getCacheFile(getImageCacheFolder(context), url);
	}

	public static File getImageCacheFolder(Context context) {
		return AQUtility.getCacheDir(context, Context.MODE_PRIVATE);
	}

	/**
	 * @param source
	 *            the <code>URL</code> to copy bytes from, must not be
	 *            <code>null</code>
	 * @param destination
	 *            the non-directory <code>File</code> to write bytes to
	 *            (possibly overwriting), must not be <code>null</code>
	 * @param connectionTimeout
	 *            the number of milliseconds until this method will timeout if
	 *            no connection could be established to the source
	 * @param readTimeout
	 *            the number of milliseconds until this method will timeout if
	 *            no data could be read from the source
	 * @throws IOException
	 *             if <code>source</code> URL cannot be opened
	 * @throws IOException
	 *             if <code>destination</code> is a directory
	 * @throws IOException
	 *             if <code>destination</code> cannot be written
	 * @throws IOException
	 *             if <code>destination</code> needs creating but can't be
	 * @throws IOException
	 *             if an IO error occurs during copying
	 */
	public static void copyURLToFile(URL source, File destination,
			int connectionTimeout, int readTimeout) throws IOException {
		URLConnection connection = source.openConnection();
		// Timeouts must be set before getInputStream, which is where the connection is opened.
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);
		InputStream input = connection.getInputStream();
		try {
			FileOutputStream output = FileUtils.openOutputStream(destination);
			try {
				IOUtils.copy(input, output);
				// close() failure propagates here; the closeQuietly below then has nothing left to
				// close.
				output.close(); // don't swallow close Exception if copy
								// completes normally
			} finally {
				IOUtils.closeQuietly(output);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
}
