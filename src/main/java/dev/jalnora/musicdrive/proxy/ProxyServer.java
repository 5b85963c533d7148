package dev.jalnora.musicdrive.proxy;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.MusicDrive;
import dev.jalnora.musicdrive.audio.MetadataRetriever;
import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.list.item.Song;
import dev.jalnora.util.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Local HTTP server that the player streams from: "http://127.0.0.1:9090/" + key serves the song's
 * audio, its Drive file from Song.dataOffset to the end. The head that MetadataRetriever cached
 * comes from DATA_CACHE_PATH/key, the rest from Drive.
 */
public class ProxyServer extends Thread {
	public static final int PORT = 9090;
	private static final String TAG = ProxyServer.class.getSimpleName();
	private ServerSocket mServerSocket;

	public ProxyServer() {
		super(TAG);
	}

	/**
	 * Binds the port, then accepts connections on this thread.
	 */
	@Override
	public synchronized void start() {
		try {
			mServerSocket = new ServerSocket();
			mServerSocket.setReuseAddress(true);
			mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
			super.start();
		} catch(IOException e) {
			ALog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Frees the port, which ends the accepting thread. The port is free only once that thread has
	 * left accept, so it waits for it.
	 */
	public void close() {
		HttpUtils.closeStream(mServerSocket);
		try {
			join();
		} catch(InterruptedException e) {
		}
	}

	@Override
	public void run() {
		while(!mServerSocket.isClosed()) {
			try {
				final Socket socket = mServerSocket.accept();
				// A player opens a new connection to seek before it closes the old one.
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}).start();
			} catch(IOException e) {
				ALog.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Parses the value of a Range header against a stream of total bytes.
	 *
	 * @return the first and last byte, both inclusive, or null when the range can't be satisfied
	 */
	public static long[] getRange(String range, long total) {
		long start = 0;
		long end = total - 1;
		if(range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			try {
				start = Long.parseLong(bounds[0].trim());
				if(bounds.length > 1 && bounds[1].trim().length() > 0) {
					end = Math.min(end, Long.parseLong(bounds[1].trim()));
				}
			} catch(NumberFormatException e) {
				return null;
			}
		}
		return start <= end ? new long[] { start, end } : null;
	}

	private void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			String range = null;
			String line;
			while((line = reader.readLine()) != null && line.length() > 0) {
				if(line.toLowerCase().startsWith("range:")) {
					range = line.substring(6).trim();
				}
			}
			OutputStream os = socket.getOutputStream();
			Song song = null;
			if(requestLine != null) {
				// "GET /key HTTP/1.1"
				String[] parts = requestLine.split(" ");
				if(parts.length > 1 && parts[1].length() > 1) {
					song = AudioList.getInstance().getSong(parts[1].substring(1));
				}
			}
			if(song == null) {
				os.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			long total = song.size - song.dataOffset;
			long[] bounds = getRange(range, total);
			if(bounds == null) {
				os.write(("HTTP/1.1 416 Requested Range Not Satisfiable\r\nContent-Range: bytes */" + total
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				return;
			}
			StringBuilder header = new StringBuilder();
			if(range != null) {
				header.append("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes ").append(bounds[0]).append('-')
						.append(bounds[1]).append('/').append(total).append("\r\n");
			} else {
				header.append("HTTP/1.1 200 OK\r\n");
			}
			header.append("Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nContent-Length: ")
					.append(bounds[1] - bounds[0] + 1).append("\r\nConnection: close\r\n\r\n");
			os.write(header.toString().getBytes("ISO-8859-1"));
			long position = writeCache(song, bounds[0], bounds[1], os);
			if(position <= bounds[1]) {
				writeDrive(song, position, bounds[1], os);
			}
			os.flush();
		} catch(IOException e) {
			// The player closed the connection, as it does to seek.
			ALog.d(TAG, e.getMessage());
		} finally {
			HttpUtils.closeStream(socket);
		}
	}

	/**
	 * Writes what the cache file holds of the range.
	 *
	 * @return the first stream position not written
	 */
	private long writeCache(Song song, long start, long end, OutputStream os) throws IOException {
		File file = new File(MetadataRetriever.DATA_CACHE_PATH + "/" + song.key);
		long cached = file.exists() ? file.length() : 0;
		if(start >= cached) {
			return start;
		}
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(start);
			long remaining = Math.min(end + 1, cached) - start;
			byte[] buf = new byte[8192];
			int count;
			while(remaining > 0 && (count = raf.read(buf, 0, (int)Math.min(buf.length, remaining))) != -1) {
				os.write(buf, 0, count);
				remaining -= count;
			}
			return Math.min(end + 1, cached) - remaining;
		} finally {
			raf.close();
		}
	}

	private void writeDrive(Song song, long start, long end, OutputStream os) throws IOException {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + MusicDrive.getInstance().getAuthToken().getAuthToken());
		headers.put("Range", "bytes=" + (song.dataOffset + start) + "-" + (song.dataOffset + end));
		HttpResponse response = HttpUtils.requestGet(Song.getPath(song.key), headers, 60000);
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
			MusicDrive.getInstance().resetAuthToken();
			throw new IOException("Drive answered " + response.getStatusLine());
		}
		InputStream is = response.getEntity().getContent();
		try {
			byte[] buf = new byte[8192];
			int count;
			while((count = is.read(buf)) != -1) {
				os.write(buf, 0, count);
			}
		} finally {
			HttpUtils.closeStream(is);
		}
	}
}
