/*
 * Runs a JavaFX browser window whose start page is requested with the machine's BIOS serial
 * number, read through the wmic command, and screens the pages it loads. A listener on the
 * engine's load state checks the current location's host against a fixed list of allowed sites.
 * For any other host it downloads the page separately and searches both the address and the text
 * for blocked words, ending the whole program after a warning dialog on a hit. The same listener
 * shows the progress indicator in the top bar while loading and removes it on success, while the
 * toolbar buttons drive the shared WebEngine through reload, go and back handlers.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Main extends Application {
    
    private Scene scene;
    private BorderPane root;
    private Button reloadButton;
    private Button goButton;
    private  Button backButton;
    private TextField addressField;
    private WebView webView;
    private WebEngine webEngine;
    private SimpleStringProperty urlProperty;

    
    final Float[] values=new Float[]{-1.0f};
    final  Label[] labels=new Label[values.length];
    final  ProgressBar[] pbs=new ProgressBar[values.length];
    final  ProgressIndicator[] pins=new ProgressIndicator[values.length];
    final  HBox[] hbs=new HBox[values.length];
    
        /**
         * Top bar shared by start and the load listener, which adds and removes loadIndicator in
         * it.
         */
        final HBox hBox = new HBox(5);   
        final ProgressIndicator loadIndicator = new ProgressIndicator();

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Prints the name of the thread start runs on, the JavaFX application thread.
        System.out.println(Thread.currentThread().getName());
       
        hBox.setAlignment(Pos.CENTER_LEFT); 
       // Create buttons
        reloadButton = new Button("Reload");
        goButton = new Button("go");
        backButton = new Button("<Back");
        reloadButton.setOnAction(reload);
        goButton.setOnAction(go);
        backButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                backAction();
            }
        });

        addressField = new TextField("www.google.com");
        addressField.setPrefColumnCount(45);
        
     
            webView=new WebView();
            webEngine = webView.getEngine();
            

          
 // Runs wmic to print the BIOS serial number; its stdin is closed at once so the command does not
 // wait for input.
 Process process = Runtime.getRuntime().exec(
                new String[] { "wmic", "bios", "get", "serialnumber" });
        process.getOutputStream().close();
        Scanner sc = new Scanner(process.getInputStream());
        // skip the column header
        sc.next();
        // Scanner.next returns one whitespace-delimited token, so only the first word of the
        // serial is kept.
        String serial = sc.next();
        sc.close();
        process.getErrorStream().close();

            
        
        // build the top bar
        hBox.setSpacing(5);  
          loadIndicator.setPrefSize(26, 26);  
        hBox.getChildren().addAll(backButton, reloadButton, goButton, addressField,loadIndicator);
        // The serial goes into the start page's query string unencoded, followed by _PC_1.
        String url="http://homeportal.example/tz/index.php?mid="+serial+"_PC_1";
        webEngine.load(url);

        // Fires on every change of the load worker's state, so for a screened host the page is
        // fetched and checked once per transition, e.g. on SCHEDULED, RUNNING and SUCCEEDED.
        webEngine.getLoadWorker().stateProperty().
        addListener(new ChangeListener<Worker.State>(){
           public void changed(ObservableValue<? extends Worker.State> ov, 
                   Worker.State oldState, Worker.State state) {
               
             // Address of the page the engine is loading, used for both the host check and the
             // word check.
             String webPage=webEngine.getLocation();
             
             
                // Entries starting with a dot match any host under that domain; the others match
                // the host itself or its subdomains, as matchesSite decides.
                String allowedSites[]={"homeportal.example",".go.tz",".ac.tz","sc.tz",".tv.tz","wikipedia.org"};
                int found=0;
                // hostOf yields an empty host for null or malformed locations, which matches no
                // site and so sends the page to the word check.
                String host=hostOf(webPage);
                 for(int s=0;s<allowedSites.length;s++)
                {
                    if (matchesSite(host, allowedSites[s].toLowerCase())){
                        found=1;
                        break;
                    }
                }
                if(found==0) //content of trusted sites is not checked
                {
                    try{
                            // The page is downloaded again here, apart from the WebView, to get
                            // its raw text for the word search.
                            URL url = new URL(webPage);
                            URLConnection urlConnection = url.openConnection();
                            InputStream is = urlConnection.getInputStream();
                            InputStreamReader isr = new InputStreamReader(is);
                            int numCharsRead;
                            char[] charArray = new char[1024];
                            StringBuffer sb = new StringBuffer();
                            // Reads in 1024-char chunks with the platform default charset until
                            // end of stream.
                            while ((numCharsRead = isr.read(charArray)) > 0) {
                                sb.append(charArray, 0, numCharsRead);
                            }
                            isr.close();
                            String result = sb.toString();
                            
                            String blockedWords[]={"anal sex","tube","anus","babe","bbw","bikini","bitch",
                                "blonde","boyfriend","busty","butthole","chubby","cigarette","clit",
                                "cock","condom","cougar","cowgirl","crazy","creampie","cucumber",
                                "curvy","cute","cybersitter","dating","dick","dildo","dirty",
                                "disco","dude","dvd","ebony","ejaculat","fetish","fist","foreplay",
                                "fuck","fuq","gals","gay","girlfriend","granny","gynecologist",
                                "hairless","hairy","hardcore","huge","kiss","ladyboy","latex",
                                "lesbian","lesbo","massage","masturb","mature","milf","monster",
                                "naked","nasty","naughty","nipple","nude","nudist","orgasm",
                                "outdoor","peeing","pics","piss","plumper","pony","porn",
                                "pornography","pussy","romantic","schoolgirl","sensual","shemale",
                                "smoking","softcore","sperm","squirt","stupid","tattoo","tits",
                                "tranny","tube","underwear","undressing","upskirt","vagina",
                                "virgin","xxx","mkundu","malaya","sigara","kinembe","kinena",
                                "uroda","uboro","kojoa","tongoza","tomba","fira","firwa","shoga","kahaba",
                                "danguro","maagoti","tomasa","tomaswa","uchi","chuchu","nyonyo",
                                "shahawa","kuma ","kuma.","kuma,","ngono","chupi","bikira","matusi",
                            "msenge","shenzi","webcam"};
                            for(int i=0;i<blockedWords.length;i++)
                            {
                                // Case-insensitive substring search over both the address and the
                                // downloaded text, so a word inside a longer word also counts,
                                // e.g. "cute" inside "execute".
                                if ((webPage.toLowerCase().contains(blockedWords[i].toLowerCase())||
                                (result.toLowerCase().contains(blockedWords[i].toLowerCase()))))
                                {
                                Stage dialog=new Stage();
                                dialog.initStyle(StageStyle.UTILITY);

                                // The trailing spaces and newlines enlarge the text's bounds, and
                                // so the dialog sized from them.
                                Scene scene = new Scene(new Group(new Text(200, 100, "You are not allowed to visit this site!                                               \n\n\n\n")));

                                dialog.setScene(scene);
                                // showAndWait blocks until the dialog is closed; only then does
                                // exit end the program.
                                dialog.showAndWait();
                                System.exit(0);
                                }
                            }

                        } catch (MalformedURLException e) {
                            // A malformed location is only logged; loading goes on and the switch
                            // below still runs.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // a page that cannot be checked is not shown; stopped after this listener, as WebKit fails on a stop from inside it
                            if (state == Worker.State.RUNNING) {
                                Platform.runLater(webEngine.getLoadWorker()::cancel);
                            }
                        }
                }
            // The indicator shows while RUNNING and is removed on SUCCEEDED; on FAILED or
            // CANCELLED it stays in the bar.
            switch(state) { 
                case RUNNING: 
                  loadIndicator.setPrefSize(26, 26);  
                        // Needed because adding a node that is already in the children list
                        // throws.
                        if (!hBox.getChildren().contains(loadIndicator)) {
                            hBox.getChildren().addAll(loadIndicator);
                        }
                        break;
                case SUCCEEDED:
                    
                        // Remove the indicator
                            hBox.getChildren().removeAll(loadIndicator);
                        
                        break;
                    default:
            }
          
          }
        });
        BorderPane root=new BorderPane();
        root.setPrefSize(1024, 600);
        root.setTop(hBox);
        root.setCenter(webView);
        
        
      
        scene = new  Scene(root);
        primaryStage.setTitle("Homeportal Web Browser 2.0");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    private EventHandler<ActionEvent> reload = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            webEngine.reload();
        }
    };

    private EventHandler<ActionEvent> go = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            webEngine.load(addressField.getText().matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? addressField.getText() : "http://" + addressField.getText());
            
        }
    };

    public String getUrl() {
        return urlProperty().get();
    }

    public void setUrl(String url) {
        urlProperty().setValue(url);
    }

    /**
     * Created lazily on first access with an empty initial value, so getUrl and setUrl always get
     * a property.
     */
    public StringProperty urlProperty() {
        if (urlProperty == null) {
            urlProperty = new SimpleStringProperty(this, "urlProperty", "");
        }
        return urlProperty;
    }
    /**
     * Steps back only when an earlier entry exists, then copies the now-current history entry's
     * address into urlProperty.
     */
    private void backAction() {
        if (webEngine.getHistory().getCurrentIndex() > 0) {
            webEngine.getHistory().go(-1);
        }
        setUrl(getUrlFromHistory());
    }
    private String getUrlFromHistory() {
        return webEngine.getHistory().getEntries().get(webEngine.getHistory().getCurrentIndex()).getUrl();
    }

    /**
     * Lower-cases the host because matchesSite compares case-sensitively against allowed sites
     * that are lower-cased too.
     */
    private static String hostOf(String location) {
        if (location == null) {
            return "";
        }
        try {
            String host = new URL(location).getHost();
            return host == null ? "" : host.toLowerCase();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    private static boolean matchesSite(String host, String site) {
        if (host.isEmpty()) {
            return false;
        }
        if (site.startsWith(".")) {
            return host.endsWith(site);
        }
        return host.equals(site) || host.endsWith("." + site);
    }
   
    /**
     * Hands control to JavaFX, which creates the Application and calls start on its thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
