/*
 * These tests run AioWEBClient.main end to end against an AioServer bound to a random loopback
 * port, which serves files written into a temporary data/OBSERVATION folder. setUp writes four
 * records and starts the server without sign-in. It also sends stdout and stderr into one buffer,
 * and tearDown restores those streams and stdin and stops the server. run builds the command line,
 * clears the buffer and returns what main printed. assertSaved then compares a downloaded file
 * byte for byte with its source.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs AioWEBClient.main as its users do, against the stand-in server of stubs/. */
public class AioWEBClientTest {

  /**
   * Each test gets a fresh root that is deleted afterwards, so out starts empty and the
   * assertFalse checks on it mean something.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The real streams are kept at construction so tearDown can put them back after setUp and the
   * tests replace them.
   */
  private final PrintStream stdout = System.out;
  private final PrintStream stderr = System.err;
  private final InputStream stdin = System.in;
  /**
   * Both stdout and stderr land here, so assertions also see error messages.
   */
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private File records;
  private File out;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    // The server is given the parent folder data, so the folder name OBSERVATION acts as the
    // entity name.
    records = tmp.newFolder("data", "OBSERVATION");
    // The name with a space exercises quoting in the command and URL encoding of the link.
    for (String name : new String[] {"obs_001.dat", "obs_002.dat", "cal_001.dat", "first light.dat"}) {
      record(name);
    }
    out = new File(tmp.getRoot(), "out");
    // Port 0 lets the system pick a free port, which run reads back through getAddress; null user
    // and password mean downloads need no sign-in.
    server = AioServer.start(0, records.getParentFile(), null, null);
    PrintStream capture = new PrintStream(printed, true);
    System.setOut(capture);
    System.setErr(capture);
  }

  @After
  public void tearDown() {
    System.setOut(stdout);
    System.setErr(stderr);
    System.setIn(stdin);
    server.stop(0);
  }

  private void record(String name) throws Exception {
    Files.write(new File(records, name).toPath(), ("bytes of " + name).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The sign-in options follow the fixed six arguments, so passing -AIOUSER alice -AIOPWD x gives
   * main ten arguments.
   */
  private String run(String line, String... signIn) {
    // Clearing first makes the returned text hold only this run's output.
    printed.reset();
    String[] args = {"-S", "localhost:" + server.getAddress().getPort(), "-L", line, "-O", out.getPath()};
    String[] all = new String[args.length + signIn.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(signIn, 0, all, args.length, signIn.length);
    AioWEBClient.main(all);
    return printed.toString();
  }

  /**
   * If the client saved nothing, reading the file in out throws, which fails the test.
   */
  private void assertSaved(String name) throws Exception {
    assertArrayEquals(name, Files.readAllBytes(new File(records, name).toPath()),
        Files.readAllBytes(new File(out, name).toPath()));
  }

  @Test
  public void getSavesTheNamedFileIntoTheOutputFolder() throws Exception {
    run("GET OBSERVATION.OBSERVATION_ID=obs_001.dat");
    assertSaved("obs_001.dat");

    run("GET OBSERVATION.OBSERVATION_ID='first light.dat'");
    assertSaved("first light.dat");
  }

  @Test
  public void getAllSavesTheRecordsThatMatchTheQuery() throws Exception {
    // The pattern selects obs_001.dat and obs_002.dat but not cal_001.dat.
    run("GET_ALL OBSERVATION OBSERVATION.OBSERVATION_ID like 'obs_%'");
    assertSaved("obs_001.dat");
    assertSaved("obs_002.dat");
    assertFalse(new File(out, "cal_001.dat").exists());
  }

  @Test
  public void signInAsksOnStandardInputOrTakesTheOptions() throws Exception {
    // The restarted server refuses downloads unless USERNAME and PASSWORD match.
    server.stop(0);
    server = AioServer.start(0, records.getParentFile(), "alice", "s&cret +1=");

    // Standard input answers the username and password prompts in that order.
    System.setIn(new ByteArrayInputStream("alice\ns&cret +1=\n".getBytes(StandardCharsets.UTF_8)));
    assertTrue(run("GET OBSERVATION.OBSERVATION_ID=obs_001.dat").contains("Username:"));
    assertSaved("obs_001.dat");

    System.setIn(new ByteArrayInputStream("alice\nwrong\n".getBytes(StandardCharsets.UTF_8)));
    assertTrue(run("GET OBSERVATION.OBSERVATION_ID=obs_002.dat").contains("not available for the user"));
    assertFalse(new File(out, "obs_002.dat").exists());

    // With the credentials given as options, the client must not prompt, and the printed request
    // must mask the password, with no fragment of it shown.
    String printedNow = run("GET OBSERVATION.OBSERVATION_ID=cal_001.dat", "-AIOUSER", "alice", "-AIOPWD", "s&cret +1=");
    assertSaved("cal_001.dat");
    assertFalse(printedNow.contains("Username:"));
    assertTrue(printedNow.contains("&PASSWORD=****"));
    assertFalse(printedNow.contains("cret"));
  }

  @Test
  public void getAllAsksForTheNextPageWhileAPageIsFull() throws Exception {
    for (int i = 0; i < 1000; i++) {
      record("page_" + i + ".dat");
    }
    // 1004 records exist in total, and every one must reach out, so the client has to keep
    // requesting pages until all are fetched.
    run("GET_ALL OBSERVATION");
    for (File record : records.listFiles()) {
      assertSaved(record.getName());
    }
  }

  @Test
  public void harmlessMistakesAreReported() throws Exception {
    printed.reset();
    // With only -S given, main must print its usage text first.
    AioWEBClient.main(new String[] {"-S", "localhost:1"});
    assertTrue(printed.toString().startsWith("USAGE:"));

    assertTrue(run("FETCH OBSERVATION").contains("does not match required format"));
    assertTrue(run("GET OBSERVATION.OBSERVATION_ID=missing.dat").contains("No data found"));

    // The server supports only like queries, so '=' yields an ERROR status in the VOTable, and
    // nothing may be saved.
    assertTrue(run("GET_ALL OBSERVATION OBSERVATION.OBSERVATION_ID = 'obs_001.dat'").contains("ERROR:"));
    assertFalse(new File(out, "obs_001.dat").exists());
  }
}
