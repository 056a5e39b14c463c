/*
 * Runs the browser's Main through its real start method on JavaFX stages and checks what it loads
 * against one embedded HTTP server. The http proxy properties send every host's requests to that
 * server, which tags each one as a view or filter request in the shared requests list. The fx and
 * await helpers move work onto the FX thread and poll until a condition holds. OrderAnnotation
 * fixes the run order, and the site filter test comes last.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Each job through Main.start on a real Stage; pages come from a server on localhost, the other hosts through the http proxy settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    /** "view URL" for the WebView's requests, "filter URL" for the site filter's own fetch. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds "localhost:<port>" once the server has started; tests put it in front of their paths.
     */
    static String local;

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            requests.add((agent.startsWith("Java/") ? "filter http://" : "view http://")
                    + exchange.getRequestHeaders().getFirst("Host") + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            // Any path containing "bad" gets a body with the word the filter test expects to be
            // blocked. Every other path gets "hello".
            byte[] page = ("<html><body>" + (uri.getPath().contains("bad") ? "porn" : "hello") + "</body></html>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Paths containing "missing" still send the same body, but with status 404.
            exchange.sendResponseHeaders(uri.getPath().contains("missing") ? 404 : 200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // Once the proxy is set, requests to any host, such as homeportal.example or school.go.tz,
        // reach this server, so the Host header keeps them apart.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        local = "localhost:" + server.getAddress().getPort();
        Platform.startup(() -> { });
        // This keeps the toolkit running when a test's stage or dialog is the last window to
        // close.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs call on the FX thread and blocks for at most 20 seconds. A timeout throws
     * TimeoutException, and a failure inside call comes back as ExecutionException. Calling it
     * from the FX thread only times out, because the queued task can't run while that thread
     * waits.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition on the FX thread every 100 ms and fails after 20 seconds. The failure
     * message lists every request logged so far.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out; requests: " + requests);
            Thread.sleep(100);
        }
    }

    /** Starts the browser as the program does, and waits for the home portal page. */
    static Stage open(Main main) throws Exception {
        Stage stage = fx(() -> {
            Stage s = new Stage();
            main.start(s);
            return s;
        });
        // The prefix match lets the page carry any mid query.
        await(() -> loaded(stage, "http://homeportal.example/tz/index.php"));
        return stage;
    }

    static WebEngine engine(Stage stage) {
        // Takes the first node with the web-view style class.
        return ((WebView) stage.getScene().lookup(".web-view")).getEngine();
    }

    static boolean loaded(Stage stage, String address) {
        WebEngine engine = engine(stage);
        // Both checks are needed, because the location can change before the load succeeds.
        return engine.getLoadWorker().getState() == Worker.State.SUCCEEDED && engine.getLocation().startsWith(address);
    }

    /** Presses the button; a blocked page's dialog waits inside it, so this does not wait. */
    static void press(Stage stage, String text) {
        // Fires every button whose text matches, or none if no button matches.
        Platform.runLater(() -> stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> ((Button) b).getText().equals(text)).forEach(b -> ((Button) b).fire()));
    }

    /** Types the address and presses "go". */
    static void go(Stage stage, String address) throws Exception {
        // Waits for the text to be set before the press is queued.
        fx(() -> {
            ((TextField) stage.getScene().lookup(".text-field")).setText(address);
            return null;
        });
        press(stage, "go");
    }

    static void visit(Stage stage, String address) throws Exception {
        go(stage, address);
        await(() -> loaded(stage, "http://" + address));
    }

    /** Open "not allowed" dialogs; on the FX thread. */
    static long dialogs() {
        // Only looks at the direct children of each scene's root.
        return Window.getWindows().stream().map(Window::getScene).filter(scene -> scene != null && scene.getRoot().getChildrenUnmodifiable().stream()
                .anyMatch(n -> n instanceof Text && ((Text) n).getText().startsWith("You are not allowed to visit this site!"))).count();
    }

    @Test
    @Order(1)
    void startShowsTheWindowAndAsksTheHomePortalForThisMachine() throws Exception {
        Process wmic = new ProcessBuilder("stubs/wmic", "bios", "get", "serialnumber").start();
        // Takes the second whitespace-separated token, so the output "SerialNumber\nABC123" yields
        // "ABC123".
        String serial = new String(wmic.getInputStream().readAllBytes()).split("\\s+")[1];
        Stage stage = open(new Main());
        assertEquals("Homeportal Web Browser 2.0", stage.getTitle());
        assertTrue(requests.contains("view http://homeportal.example/tz/index.php?mid=" + serial + "_PC_1"), requests.toString());
    }

    @Test
    @Order(2)
    void goLoadsTheTypedAddress() throws Exception {
        visit(open(new Main()), local + "/go");
    }

    @Test
    @Order(3)
    void reloadAsksForTheSamePageAgain() throws Exception {
        Stage stage = open(new Main());
        visit(stage, local + "/reload");
        String page = "view http://" + local + "/reload";
        // Counts the earlier hits so the reload must add at least one more.
        long before = requests.stream().filter(page::equals).count();
        press(stage, "Reload");
        await(() -> requests.stream().filter(page::equals).count() > before && loaded(stage, "http://" + local + "/reload"));
    }

    @Test
    @Order(4)
    void backReturnsToThePreviousPageAndSetsTheUrl() throws Exception {
        Main main = new Main();
        Stage stage = open(main);
        visit(stage, local + "/first");
        visit(stage, local + "/second");
        press(stage, "<Back");
        await(() -> loaded(stage, "http://" + local + "/first"));
        assertEquals("http://" + local + "/first", fx(main::getUrl));
    }

    @Test
    @Order(5)
    void loadIndicatorStandsInTheTopBarWhileLoading() throws Exception {
        Stage stage = open(new Main());
        List<Boolean> shown = new CopyOnWriteArrayList<>();
        fx(() -> {
            // The live children list lets the listener see the bar as it changes.
            List<?> bar = ((HBox) ((BorderPane) stage.getScene().getRoot()).getTop()).getChildren();
            assertFalse(bar.stream().anyMatch(ProgressIndicator.class::isInstance));
            engine(stage).getLoadWorker().stateProperty().addListener((o, old, state) -> {
                if (state == Worker.State.RUNNING || state == Worker.State.SUCCEEDED) {
                    // Expects one record at RUNNING with the indicator last, and one at SUCCEEDED
                    // with it removed.
                    shown.add(bar.get(bar.size() - 1) instanceof ProgressIndicator);
                }
            });
            return null;
        });
        visit(stage, local + "/indicator");
        assertEquals(List.of(true, false), shown);
    }

    /** Last: a dialog closed would exit the JVM, so they are left open. */
    @Test
    @Order(6)
    void siteFilterBlocksUntrustedPagesWithBlockedWords() throws Exception {
        Stage stage = open(new Main());
        visit(stage, "school.go.tz/bad");
        // The test expects hosts like school.go.tz and the home portal to load without a filter
        // fetch.
        assertFalse(requests.contains("filter http://school.go.tz/bad"));
        assertFalse(requests.stream().anyMatch(r -> r.startsWith("filter http://homeportal.example")));
        visit(stage, "wikipedia.org.example/clean");
        assertTrue(requests.contains("filter http://wikipedia.org.example/clean"));
        go(stage, "untrusted.example/missing");
        // The test expects a 404 page to end CANCELLED without opening a dialog.
        await(() -> engine(stage).getLoadWorker().getState() == Worker.State.CANCELLED);
        visit(stage, "untrusted.example/after");
        assertEquals(0, fx(MainTest::dialogs));

        go(stage, "untrusted.example/bad");
        // The "bad" path returns the blocked word, so a dialog is expected.
        await(() -> dialogs() > 0);
        long blocked = fx(MainTest::dialogs);
        // The path "/porn" doesn't contain "bad", so the body is "hello". The new dialog therefore
        // has to come from the blocked word in the address alone.
        go(open(new Main()), "untrusted.example/porn");
        await(() -> dialogs() > blocked);
    }
}
