package com.st.microxplorer.install;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the built installers and uninstallers as a user does, in processes of their own.
 */
class Installers {

	/**
	 * Resolved against the working directory the tests start in, once, when the class loads.
	 */
	static final File MAIN = new File("target/STM32CubeMX-installer.jar").getAbsoluteFile();
	static final File FINDER = new File("target/STMCUFinder-installer.jar").getAbsoluteFile();
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	/**
	 * One X display per test JVM, started on first use by display().
	 */
	private static String display;
	private static Process xvfb;

	static class Result {
		int status;
		String output;
	}

	/** Runs a command to its end, with the given standard input; display null means headless. */
	static Result run(String input, String display, String... command) throws Exception {
		// Output goes to a file rather than a pipe, so a process that writes a lot never blocks on
		// a full pipe.
		File log = File.createTempFile("run", ".log");
		log.deleteOnExit();
		Process p = start(display, log, command);
		// Closing stdin after the answers gives end of input to any prompt that reads further.
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Three minutes per command. A process still running fails the test and is not stopped
		// here.
		assertTrue("still running: " + Arrays.toString(command), p.waitFor(180, TimeUnit.SECONDS));
		Result r = new Result();
		r.status = p.exitValue();
		r.output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		return r;
	}

	static Process start(String display, File log, String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		// An inherited DISPLAY is dropped, so a null display really runs headless.
		pb.environment().remove("DISPLAY");
		if (display != null) {
			pb.environment().put("DISPLAY", display);
		}
		return pb.start();
	}

	/** Console install through the main installer's panels, with typed answers. */
	static Result consoleInstall(File target, String autoScript) throws Exception {
		// With autoScript null the answer N declines the script; otherwise Y is followed by the
		// path the script is written to.
		String answers = "1\n1\n" + target + "\n" + (autoScript == null ? "N\n" : "Y\n" + autoScript + "\n");
		return run(answers, null, JAVA, "-jar", MAIN.getPath(), "-console");
	}

	/**
	 * Console uninstall, with extra environment variables: the uninstaller relaunches itself, so
	 * this waits for its last phase and returns that phase's status.
	 */
	static int uninstall(File target, String display, String... environment) throws Exception {
		// Run through env, so the NAME=value pairs apply to this process only.
		List<String> command = new ArrayList<String>(Arrays.asList("env"));
		command.addAll(Arrays.asList(environment));
		command.addAll(Arrays.asList(JAVA, "-jar", new File(target, "Uninstaller/uninstaller.jar").getPath(), "-c"));
		Result r = run("", display, command.toArray(new String[0]));
		// The first phase prints where its log goes; the later phases report only in that file.
		Matcher m = Pattern.compile("log file: (\\S+)").matcher(r.output);
		assertTrue(r.output, m.find());
		Pattern end = Pattern.compile("Phase 3 return value = (\\d+)");
		// Polls up to 600 times at 200 ms, about two minutes, for the last phase's status line.
		for (int i = 0; i < 600; i++) {
			Matcher done = end.matcher(new String(Files.readAllBytes(new File(m.group(1)).toPath()), StandardCharsets.UTF_8));
			if (done.find()) {
				return Integer.parseInt(done.group(1));
			}
			Thread.sleep(200);
		}
		fail("the uninstaller did not end");
		return -1;
	}

	/** An X server of its own for the tests that show windows. */
	static synchronized String display() throws Exception {
		if (display == null) {
			// -displayfd 1 makes Xvfb pick a free display number and write it to its standard
			// output.
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24").start();
			display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
			// Shared by all tests until the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(xvfb::destroy));
		}
		return display;
	}

	/** Waits for the window of that title and answers its dialog with those keys. */
	static void press(String title, String... keys) throws Exception {
		xdotool("search", "--sync", "--onlyvisible", "--name", title);
		// Gives the found window time to take focus before the keys are sent.
		Thread.sleep(500);
		List<String> command = new ArrayList<String>(Arrays.asList("key"));
		command.addAll(Arrays.asList(keys));
		xdotool(command.toArray(new String[0]));
	}

	static String xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("xdotool"));
		command.addAll(Arrays.asList(args));
		// Always aimed at the test display, which is started here if needed.
		return run("", display(), command.toArray(new String[0])).output.trim();
	}
}
