/*
 * Stand-in for the Bluetooth UHF RFID reader, a device: a simulated reader for the Robolectric runs
 * only, never part of the app. It speaks the command lines that reader.api.blue.Reader describes,
 * on one long-lived thread per link, and answers from its own state: its settings (factory, saved,
 * current), a field of tags, each with Reserved (kill and access passwords), EPC (CRC, PC, EPC),
 * TID and User memory and its lock bits, and a store of the tags it read in save mode.
 *
 * Scene: new SimulatedReader(address, name) puts a reader near the phone; paired, answers (false: it
 * doesn't answer a connection), model, field (its tags) are public, heard lists the command lines it
 * took; restart() drops the link, as a reader that is switched off and on; reset() takes every
 * reader away. BluetoothStandIn.setUp() then shows them to the phone.
 */
package sim;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedReader {
	static final List<SimulatedReader> ALL = new CopyOnWriteArrayList<>();
	private static final Map<String, String> FACTORY = Map.of(">c", "1", ">8", "0", ">9", "1", ">;", "32",
			">w", "", ">f", "0", "~6", "0", "~3", "0", "~2", "0", "~4", "0");

	public final String address;
	public final String name;
	public boolean paired;
	public boolean answers = true;
	public int model = 1;
	public final List<Tag> field = new CopyOnWriteArrayList<>();
	/** Every command line the reader took, in order. */
	public final List<String> heard = new CopyOnWriteArrayList<>();
	private final Set<String> store = new LinkedHashSet<>();
	private Map<String, String> saved = new HashMap<>(FACTORY);
	private Map<String, String> settings;
	private Thread thread;
	private BufferedReader in;
	private OutputStream out;

	public SimulatedReader(String address, String name) {
		this.address = address;
		this.name = name;
		ALL.add(this);
	}

	static SimulatedReader at(String address) {
		for (SimulatedReader reader : ALL) if (reader.address.equals(address) && reader.answers) return reader;
		return null;
	}

	public static void reset() {
		for (SimulatedReader reader : ALL) reader.restart();
		ALL.clear();
	}

	/** Takes the socket that the app opened; a new link starts from the saved settings. */
	synchronized void link(ShadowBluetoothSocket socket) {
		restart();
		settings = new HashMap<>(saved);
		in = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink(), StandardCharsets.US_ASCII));
		out = socket.getInputStreamFeeder();
		thread = new Thread(this::serve, "simulated reader " + address);
		thread.setDaemon(true);
		thread.start();
	}

	/** Hangs up: the app reads the end of its stream. */
	public synchronized void restart() {
		if (thread == null) return;
		try {
			out.close();
		} catch (IOException e) {
		}
		thread.interrupt();
		thread = null;
	}

	private void serve() {
		try {
			String line;
			while ((line = in.readLine()) != null) handle(line);
		} catch (IOException | InterruptedException e) {
		}
		try {
			out.close();
		} catch (IOException e) {
		}
	}

	private void reply(String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private void handle(String line) throws IOException, InterruptedException {
		heard.add(line);
		String key = line.length() < 2 ? line : line.substring(0, 2);
		String arg = line.substring(key.length());
		switch (key) {
		case ">v": reply(">vSIM-UHF 1.2"); return;
		case "~m": reply("~m" + model); return;
		case ">I": inventory(arg.isEmpty() ? null : arg, arg.isEmpty() ? 'a' : 'b'); return;
		case ">M": inventory(null, 'f'); return;
		case ">S": reply(">A3"); return;
		case "~a": for (String tag : store) reply(">T" + tag); reply("~a"); return;
		case "~b": store.clear(); reply("~b"); return;
		case "~S": saved = new HashMap<>(settings); return;
		case "~D": settings = new HashMap<>(FACTORY); return;
		case ">R": read(arg.split(",")); return;
		case ">W": write(arg.split(",", 3)); return;
		case ">L": lock(arg.split(",")); return;
		case ">K": kill(arg); return;
		case "~5":
			// The read type is the continue mode seen the other way round: 0 is continuous.
			if (arg.startsWith("=")) settings.put(">c", arg.equals("=0") ? "1" : "0");
			else reply("~5" + (settings.get(">c").equals("1") ? 0 : 1));
			return;
		}
		if (!settings.containsKey(key)) return;
		if (arg.startsWith("=")) settings.put(key, arg.substring(1));
		else reply(key + settings.get(key));
	}

	private int setting(String key) {
		return Integer.parseInt(settings.get(key));
	}

	private void inventory(String mask, char action) throws IOException, InterruptedException {
		reply(">A" + action);
		boolean stop = false;
		while (!stop) {
			for (Tag tag : field) {
				if (mask != null && tag.startsWith(setting(">9"), setting(">;"), mask) == (setting(">8") == 1)) continue;
				String read = tag.pcEpc();
				reply(">T" + read);
				if (setting("~6") == 1) store.add(read);
			}
			stop = setting(">c") == 0;
			// Between rounds the reader still takes commands; a stop ends the inventory.
			for (int wait = 0; !stop && wait < 10; wait++) {
				if (in.ready()) {
					String line = in.readLine();
					if (line.equals(">S")) stop = true;
					else handle(line);
				} else {
					Thread.sleep(10);
				}
			}
		}
		reply(">A3");
	}

	private Tag tag() {
		return field.isEmpty() ? null : field.get(0);
	}

	private long password() {
		return Tag.password(settings.get(">w"));
	}

	private void read(String[] args) throws IOException {
		reply(">Ar");
		Tag tag = tag();
		if (tag == null) return;
		int bank = Integer.parseInt(args[0]), start = Integer.parseInt(args[1]), words = Integer.parseInt(args[2]);
		String error = tag.refuse(bank, start, words, false, password());
		reply(error == null ? ">T" + tag.hex(bank, start, words) : ">C" + error);
	}

	private void write(String[] args) throws IOException {
		reply(">Aw");
		String data = args.length < 3 ? "" : args[2];
		if (!data.matches("([0-9A-Fa-f]{4})+")) {
			reply(">C02");
			return;
		}
		Tag tag = tag();
		if (tag == null) return;
		int bank = Integer.parseInt(args[0]), start = Integer.parseInt(args[1]);
		String error = tag.refuse(bank, start, data.length() / 4, true, password());
		if (error == null) {
			for (int i = 0; i < data.length() / 4; i++) tag.banks[bank][start + i] = Integer.parseInt(data.substring(i * 4, i * 4 + 4), 16);
		}
		reply(">C" + (error == null ? "01" : error));
	}

	private void lock(String[] args) throws IOException {
		Tag tag = tag();
		if (tag == null) return;
		int mask = Integer.parseInt(args[0], 16), value = Integer.parseInt(args[1], 16);
		if (tag.access() != 0 && password() != tag.access()) {
			reply(">C05");
			return;
		}
		// Areas kill password, access password, EPC, TID, User: two bits each, high bit first.
		for (int area = 0; area < 5; area++) {
			int shift = (4 - area) * 2, m = (mask >> shift) & 3;
			if ((tag.locks[area] & 1) != 0 && m != 0 && ((value >> shift) & m) != (tag.locks[area] & m)) {
				reply(">C04");
				return;
			}
		}
		for (int area = 0; area < 5; area++) {
			int shift = (4 - area) * 2, m = (mask >> shift) & 3;
			tag.locks[area] = (tag.locks[area] & ~m) | ((value >> shift) & m);
		}
		reply(">C01");
	}

	private void kill(String killPassword) throws IOException {
		Tag tag = tag();
		if (tag == null) return;
		long kill = tag.word32(0);
		if (kill == 0 || Tag.password(killPassword) != kill) {
			reply(">C06");
			return;
		}
		field.remove(tag);
		reply(">C01");
	}

	/** A Gen2 tag: banks of 16-bit words, and two lock bits (password-write, permalock) per area. */
	public static class Tag {
		final int[][] banks = new int[4][];
		final int[] locks = new int[5];

		/** A tag with this EPC (hex, whole words), no passwords, a TID that ends with its last EPC word, and 8 words of User memory. */
		public Tag(String epc) {
			int words = epc.length() / 4;
			banks[0] = new int[4];
			banks[1] = new int[2 + words];
			banks[1][1] = words << 11;
			for (int i = 0; i < words; i++) banks[1][2 + i] = Integer.parseInt(epc.substring(i * 4, i * 4 + 4), 16);
			banks[2] = new int[] {0xE280, 0x1160, 0x2000, banks[1][banks[1].length - 1]};
			banks[3] = new int[8];
		}

		public Tag passwords(long kill, long access) {
			banks[0] = new int[] {(int) (kill >>> 16), (int) (kill & 0xFFFF), (int) (access >>> 16), (int) (access & 0xFFFF)};
			return this;
		}

		static long password(String text) {
			try {
				return text.isEmpty() ? 0 : Long.parseLong(text, 16);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		long word32(int word) {
			return ((long) banks[0][word] << 16) | banks[0][word + 1];
		}

		long access() {
			return word32(2);
		}

		public String hex(int bank, int start, int words) {
			StringBuilder hex = new StringBuilder();
			for (int i = start; i < start + words; i++) hex.append(String.format("%04X", banks[bank][i]));
			return hex.toString();
		}

		String pcEpc() {
			return hex(1, 1, Math.min(1 + (banks[1][1] >>> 11), banks[1].length - 1));
		}

		boolean startsWith(int bank, int bitOffset, String mask) {
			StringBuilder bits = new StringBuilder();
			for (int word : banks[bank]) bits.append(String.format("%16s", Integer.toBinaryString(word)).replace(' ', '0'));
			StringBuilder maskBits = new StringBuilder();
			for (char c : mask.toCharArray()) {
				int digit = Character.digit(c, 16);
				if (digit < 0) return false;
				maskBits.append(String.format("%4s", Integer.toBinaryString(digit)).replace(' ', '0'));
			}
			return bitOffset <= bits.length() && bits.substring(bitOffset).startsWith(maskBits.toString());
		}

		/** The error code for an access to these words, or null when the tag allows it. */
		String refuse(int bank, int start, int words, boolean write, long password) {
			if (bank < 0 || bank > 3 || words < 1) return "02";
			if (password != 0 && access() != 0 && password != access()) return "05";
			if (start < 0 || start + words > banks[bank].length) return "03";
			boolean secured = access() == 0 || password == access();
			for (int word = start; word < start + words; word++) {
				int area = bank == 0 ? word / 2 : bank + 1;
				// A locked area is written (Reserved also read) only in the secured state; permalocked never.
				if ((write || bank == 0) && (locks[area] & 2) != 0 && ((locks[area] & 1) != 0 || !secured)) return "04";
			}
			return null;
		}
	}
}
