/*
 * Updates a locally running server in place and shows progress in a small window. main reads
 * optional arguments and either starts the update at once or polls the clock until a given HH:mm.
 * startAccuSolviNia drives the whole sequence: ping the server over its socket, check whether it
 * runs as a Windows service, download a zip over HTTP, unpack it, stop the server, back up and
 * replace files, restart the server and ping it again. The static fields carry the settings, the
 * logger and the Swing widgets shared by every step. The logger must exist before the constructor
 * runs, because icon loading reports failures through it.
 */
package SolviNia;

import ServerConnector.ServerSocketConnector;

import ServerLogger.ServerLogger_2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class SolviNia_2 {

    /**
     * Host passed to every ServerSocketConnector built here; no argument changes it.
     */
    static String serverAddress = "localhost";
    /**
     * Socket port of the server, replaced by args[0] when more than two arguments are given.
     */
    static String serverPort = "10000";
    /**
     * Selects the zip name: "US" in any case gives AccuServer.zip, while "CA" gives
     * AccuServerCA.zip.
     */
    static String countryCode = "US"; 
    /**
     * Folder segment used both in the download URL and in the local updates path, such as
     * /17/SERVER-UPDATE/.
     */
    static String updateYear = "17"; 
    /**
     * When non-empty, the update waits until the clock, formatted as HH:mm, equals this text
     * exactly, so it needs the zero-padded 24-hour form such as "02:30".
     */
    static String installTime = "";
    /**
     * Base URL of the download, taken from the updateServer system property with a default when
     * the property is unset.
     */
    static String updateServer = System.getProperty("updateServer", "http://updates.vendor.example");
    static ServerLogger_2 serverLogger = null;
    
    /**
     * Content pane, progress bar and border are shared by updateProgressBar and showErrorMessage;
     * they stay null until initComponents runs.
     */
    static Container content = null;
    JFrame frame;
    static JProgressBar progressBar = null;
    static TitledBorder border = null;
    
    /**
     * Builds the window before it looks up the icon, since setIconImage needs the frame; a missing
     * icon only leaves the image null.
     */
    public SolviNia_2() {
        
        initComponents();
        Image image = readImageFromJar("AccuPOS.png");
        frame.setIconImage(image);
        frame.setTitle("AccuServer Installer - Version " + getVersion());
    }
        
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        
        // Created first because handleException, which the constructor can reach through
        // readImageFromJar, writes to this logger.
        serverLogger = new ServerLogger_2();
        serverLogger.log("AccuSolviNia", "Starting AccuSolviNia");
         
        // Arguments apply only as a group of at least three: port, country code and year, with an
        // optional fourth install time; one or two arguments are ignored entirely.
        if (args != null && args.length > 2) {
            serverPort = args[0];
            countryCode = args[1];
            updateYear = args[2];
            if (args.length > 3) {
                installTime = args[3];
            }
        }

        SolviNia_2 serverUpdater = new SolviNia_2();
        // Starts the update on the main thread, or hands it to a timer thread when an install time
        // is set.
        serverUpdater.initialize();
    }

    public void initComponents() {
        
        frame = new JFrame();
        // Closing the window ends the JVM, which also stops a pending install timer or a running
        // update.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(460, 120);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        
        content = frame.getContentPane();
        // With no layout manager the bar is placed only by setBounds, at 20,15 and 400 by 45
        // pixels.
        content.setLayout(null);  
        // The colours go into UIManager before the bar is created, so the new bar's UI takes them
        // up.
        UIManager.put("ProgressBar.foreground", Color.BLUE);
        UIManager.put("ProgressBar.selectionForeground", Color.YELLOW);
        progressBar = new JProgressBar();
        progressBar.setBounds(20, 15, 400, 45);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        // The titled border's title serves as the status line; updateProgressBar and
        // showErrorMessage rewrite it.
        border = BorderFactory.createTitledBorder("");
        progressBar.setBorder(border);
        content.add(progressBar, BorderLayout.NORTH);
    }

    public void initialize() {
        
        if (installTime != null && !installTime.isEmpty()) {
            Timer startUpdaterTimer = new Timer();
            // Fires at once and then every 10 seconds, so a matching minute is seen at least once;
            // InstallTimer cancels itself after the first match.
            startUpdaterTimer.schedule(new InstallTimer(), 0, 10 * 1000);
            serverLogger.log("AccuSolviNia", "AccuSolviNia Scheduled to Start at " + installTime);
        }
        else {
            // Run the Server Updater now
            startAccuSolviNia();
        }
    }

    private String getVersion() {
        
        return "1.0";
    }
    
    /**
     * Runs each step in a fixed order; any failure shows a red error bar and returns, which leaves
     * the window open until the user closes it, while only full success or a failed download in
     * service mode exits the process.
     */
    private void startAccuSolviNia() {

        String errorMsg = "AccuServer Connection FAILED, check that AccuServer is running";
        updateProgressBar(10, "Initializing . . .", 0);
        
        // Initialize the AccuServerConnector
        serverLogger.log("AccuSolviNia", "AccuSolviNia Initialize AccuServerSocket");
        ServerSocketConnector serverConnector = new ServerSocketConnector(this, serverAddress, serverPort);
        if (serverConnector == null) {
            serverLogger.log("AccuSolviNia", "AccuServer Connection FAILED");
            showErrorMessage(errorMsg);
            return;
        }
        
        // Starts empty so that a ping exception, which is swallowed, fails the contains("OK")
        // check below instead of throwing.
        String reply = "";
        try {
            reply = serverConnector.pingServer();
        }
        catch (Exception ex) { 
        }
        if (!reply.contains("OK")) {
            showErrorMessage(errorMsg);
            return;
        }

        // Query AccuServer to see if it is running as a service
        updateProgressBar(15, "Initializing . . .", 0);        
        // Decided before the download because the stop and restart steps branch on it.
        boolean isService = queryAccuServerService();
        
        // Download server update files from server
        String zipFile = downloadZipFile();
        
        // downloadZipFile returns an empty string on any download failure, so emptiness alone
        // picks the failure branch.
        if (!zipFile.isEmpty()) {
            // Unzip the files
            unzipFiles(zipFile);
            
            // Check if AccuServer is installed as a service
            if (isService) {
                stopAccuServerService();
            }
            else {
                // Shutdown AccuServer using the socket
                if (serverConnector != null) {
                    serverLogger.log("AccuSolviNia", "AccuSolviNia Shutdown AccuServer");
                    // Asks the server over the socket to shut itself down; any reply without "OK"
                    // aborts the update before files are touched.
                    String shutdownReply = serverConnector.shutdownServer();
                    if (!shutdownReply.contains("OK")) {
                        serverConnector = null;
                        serverLogger.log("AccuSolviNia", "AccuServer Shutdown FAILED");
                        showErrorMessage(errorMsg);
                        return;
                    }
                    updateProgressBar(70, "Shutting Down AccuServer . . .", 0);  
                } 
            }
            
            // Make sure AccuServer has shutdown before installing new files
            // by pinging the server. After 10 tries, it will quit trying and stop the update
            boolean shutDownInProgress = true;
            // Polls up to 10 times, 200 ms apart, so the wait after the shutdown request lasts
            // about two seconds plus the ping times.
            int retries = 10;
            while (shutDownInProgress && retries > 0) {
                retries = retries - 1;
                String shutDownreply = "";
                try {
                    // In service mode this reuses the connector built for the first ping, since no
                    // shutdown request is sent through it.
                    shutDownreply = serverConnector.pingServer();
                }
                catch (Exception ex) { 
                    // An exception in pingServer means AccuServer has shutdown
                    serverLogger.log("AccuSolviNia", "ShutDown Ping Exception " + ex.getMessage());
                    updateProgressBar(75, "AccuServer Shutdown Complete . . .", 0);
                    shutDownInProgress = false;
                    retries = 0;
                    shutDownreply = null;
                }
                // The server counts as down when the ping throws (reply set to null) or answers
                // with "ConnectError"; any other reply means it is still up and the loop sleeps.
                if (shutDownreply == null || shutDownreply.contains("ConnectError")) { 
                    updateProgressBar(75, "AccuServer Shutdown Complete . . .", 0);
                    shutDownInProgress = false;
                    retries = 0;
                }
                else {
                    try {
                        Thread.sleep(200);
                    }
                    catch (Exception ex) { }
                }
            }
            // Still true only when all 10 tries saw a live server; files are not replaced while it
            // runs.
            if (shutDownInProgress) {
                serverLogger.log("AccuSolviNia", "AccuServer Shutdown FAILED");
                showErrorMessage(errorMsg);
                return;
            }
            
            // Install the new files
            boolean installed = installFiles();
            
            // Restart AccuServer
            if (isService) {
                // Restart follows the same mode used to stop: the service through net start,
                // otherwise the executable.
                startAccuServerService();
            }
            else {
                startAccuServerExe();
            }
            // A new connector is built for the restart check because the server was restarted
            // after the earlier one was created.
            serverConnector = new ServerSocketConnector(this, serverAddress, serverPort);
            if (serverConnector == null) {
                serverLogger.log("AccuSolviNia", "AccuServer Startup FAILED");
                showErrorMessage(errorMsg);
                return;
            }
            updateProgressBar(95, "Restarting AccuServer . . .", 0); 

            // Check that AccuServer has restarted by pinging
            // the server for connection again
            serverLogger.log("AccuSolviNia", "Checking that AccuServer restarted");
            String restartReply = "";
            try {
                restartReply = serverConnector.pingServer();
            }
            catch (Exception ex) { 
            }
            if (!restartReply.contains("OK")) {
                serverLogger.log("AccuSolviNia", "Restart of AccuServer FAILED");
                showErrorMessage(errorMsg);
                return;
            }
            // The install result is checked only after the restart, so the server is brought back
            // up even when some files failed to move.
            if (!installed) {
                serverLogger.log("AccuSolviNia", "AccuServer Update FAILED");
                showErrorMessage("AccuSolviNia FAILED, see the \"serverUpdaterLog\" file");
                return;
            }
            serverLogger.log("AccuSolviNia", "AccuServer Update Complete\n");
            // Pauses 2 seconds so the completed bar stays visible before the process exits.
            updateProgressBar(100, "AccuServer Update Complete . . .", 2);
            System.exit(0);
        }
        else {
            System.out.println("AccuSolviNia Downloading files failed");
            serverLogger.log("AccuSolviNia", "AccuSolviNia Downloading files failed, " + zipFile + " does not exist");
            // Without the service a failed download leaves the error on screen; in service mode
            // the process exits with status 0 and the failure is recorded only in the log.
            if (!isService) {
                showErrorMessage("AccuSolviNia FAILED, see the \"serverUpdaterLog\" file");
            }
            else {
                System.exit(0);
            }
        }
    }
    
    /**
     * Sets the bar and status text, then sleeps the calling thread for progressPause seconds;
     * every caller passes 0 except the final success step, which passes 2.
     */
    private void updateProgressBar(int progressPct, String progressMsg, int progressPause) {
        
        progressBar.setValue(progressPct);
        progressBar.setStringPainted(true);
        border.setTitle(progressMsg);
        content.repaint();
        try {
            Thread.sleep(progressPause * 1000);
        }
        catch (InterruptedException ex) {
        }
    }
    
    /**
     * Fills the bar, turns it red and hides the percentage so only the message in the border title
     * shows; it neither exits nor throws, so callers must return on their own.
     */
    private void showErrorMessage(String errorMessage) {
        
        progressBar.setValue(100);
        progressBar.setForeground(Color.red);
        progressBar.setStringPainted(false);
        border.setTitle(errorMessage);
        content.repaint();
    }
    
    private String downloadZipFile() {

        String userDir = System.getProperty("user.dir");
        // The same relative path serves both as the URL suffix and as the local subfolder under
        // user.dir/updates.
        String sourceDirectory = "/" + updateYear + "/SERVER-UPDATE/";
        String destDirectory = userDir + "/updates" + sourceDirectory;
        
        // Get the name of the .zip file based on the country code
        String zipFileName = "AccuServer.zip";
        if (!countryCode.equalsIgnoreCase("US")) {
            zipFileName = "AccuServer" + countryCode + ".zip";
        }
        String destFile = destDirectory + zipFileName;
        serverLogger.log("downloadZipFile", "\tDownloading " + zipFileName + " to " + destFile);
        
        try { 
            
            updateProgressBar(20, "Starting Download . . .", 0);
            // For example, year 17 and country US request updateServer +
            // /17/SERVER-UPDATE/AccuServer.zip.
            URL website = new URL(updateServer + sourceDirectory + zipFileName);
            HttpURLConnection urlConnect = (HttpURLConnection) website.openConnection();
            // The HEAD request only checks that the file exists and reads its length; the bytes
            // come from a second GET opened by website.openStream().
            urlConnect.setRequestMethod("HEAD");
            urlConnect.setConnectTimeout(15000);  // Wait 15 seconds for Connect
            
            updateProgressBar(25, "Downloading files . . .", 0);          
            urlConnect.connect();
            if (urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK) {
                
                updateProgressBar(30, "Downloading files . . .", 0);
                serverLogger.log("AccuSolviNia", "AccuSolviNia Downloading files");
                // getContentLength is -1 when the server sends no length, which makes RBCWrapper
                // skip all download progress updates.
                long contentLength = urlConnect.getContentLength();
                File file = new File(destFile);
                // Creates user.dir/updates/<year>/SERVER-UPDATE/ when it is missing, so the
                // FileOutputStream can open the target.
                file.getParentFile().mkdirs();
                try (ReadableByteChannel rbc = new RBCWrapper(Channels.newChannel(website.openStream()), contentLength);
                        FileOutputStream fos = new FileOutputStream(destFile)) {
                    // With Long.MAX_VALUE as the count, transferFrom copies until the source
                    // stream ends; both channels close on leaving the try block.
                    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                }
            }
            else {
                // An empty path is the failure signal that startAccuSolviNia checks.
                destFile = "";
            }
        } catch (Exception ex) {
            handleException(ex);
            destFile = "";
        }
        return destFile;
    }
    
    /**
     * Passes reads through to the wrapped channel and moves the bar from 30 toward 60 percent in
     * proportion to the bytes received.
     */
    private class RBCWrapper implements ReadableByteChannel {

        /**
         * Total byte count from the HEAD response; zero or less disables progress updates.
         */
        private long expectedSize;
        private ReadableByteChannel rbc;
        /**
         * Running total of bytes returned by the wrapped channel, used for the percentage.
         */
        private long readSoFar;

        RBCWrapper(ReadableByteChannel rbc, long expectedSize) {
            this.expectedSize = expectedSize;
            this.rbc = rbc;
        }

        @Override
        public void close() throws IOException {
            rbc.close();
        }

        @Override
        public boolean isOpen() {
            return rbc.isOpen();
        }

        @Override
        public int read(ByteBuffer bb) throws IOException {
            int n;
            double progress;
            if ((n = rbc.read(bb)) > 0) {
                readSoFar += n;
                // Maps the downloaded share onto a 30-point span: with 1000 expected bytes and 500
                // read, progress is 15.0.
                progress = expectedSize > 0 ? (double) readSoFar / expectedSize * 30.0: -1.0;
                // Updates only when the integer part of progress mod 5 is zero: 15.6 gives 0 and
                // shows 45, while 18.0 gives 3 and skips; -1.0 for an unknown size never updates.
                if ((int) (progress % 5) == 0) {
                    updateProgressBar((int) (30.0 + progress), "Downloading files . . .", 0);
                }
            }
            return n;
        }
    }

    /**
     * Unpacks the download into a temp folder and then unpacks any zip files found there, so the
     * temp folder ends up holding the final install tree.
     */
    private void unzipFiles(String zipFile) {
        
        // Unzip the downloaded file
        String fileSeparator = System.getProperty("file.separator");
        String userDir = System.getProperty("user.dir");        
        String unzipFolder = userDir + fileSeparator + "updates" + fileSeparator + updateYear + fileSeparator + "SERVER-UPDATE" + fileSeparator + "temp" + fileSeparator;
                
        // Extract files into unzipFolder directory
        extractFiles(zipFile, unzipFolder, false);
        updateProgressBar(60, "Unzipping files . . .", 0);
        
        // Extract any .zip files found in the unzipped folder
        serverLogger.log("unzipFiles", "\tExtracting files to " + unzipFolder);
        File unzippedFolder = new File(unzipFolder);
        File[] unzippedFiles = unzippedFolder.listFiles();
        // Only top-level entries of temp are checked, so zip files in subfolders stay packed;
        // listFiles returns null when the folder is missing, which skips the loop.
        for (int i = 0; unzippedFiles != null && i < unzippedFiles.length; i++) {
            if (unzippedFiles[i].getName().endsWith(".zip")) {
                String zippedZipFile = unzipFolder + unzippedFiles[i].getName();
                // Nested archives unpack into the same temp folder with progress on, and each is
                // deleted afterwards so it is not installed as a file.
                extractFiles(zippedZipFile, unzipFolder, true);
                
                // Delete the extracted .zip file in temp directory
                File file = new File(zippedZipFile);
                file.delete();
            }
        }
    }

    /**
     * Walks the tree depth first and collects each regular file's path with the sourceDirectory
     * text removed, giving paths relative to temp.
     */
    private void getFileList(ArrayList<String> fileList, File file, String sourceDirectory) {
           
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int x = 0; files != null && x < files.length; x++) {
                getFileList(fileList, files[x], sourceDirectory);
            }
        }
        else {
            String fileName = file.getPath();
            // For example, a path ending in temp\lib\a.jar becomes lib\a.jar when sourceDirectory
            // is the temp path plus its separator; replace removes every occurrence, not only the
            // prefix.
            fileName = fileName.replace(sourceDirectory, "");
            fileList.add(fileName);
        }
    }
    
    /**
     * For each file in temp, moves the current copy under user.dir into backup and then moves the
     * new copy into its place. It returns false when any backup or install move fails, but keeps
     * going with the remaining files.
     */
    private boolean installFiles() {
        
        boolean installed = true;
        String fileSeparator = System.getProperty("file.separator");
        String userDir = System.getProperty("user.dir");
        String backupDirectory = userDir + fileSeparator + "backup" + fileSeparator;        
        String sourceDirectory = userDir + fileSeparator + "updates" + fileSeparator + updateYear + fileSeparator + "SERVER-UPDATE" + fileSeparator + "temp";

        updateProgressBar(80, "Backup and Installing files . . .", 0);
        serverLogger.log("installFiles", "\tBackup files from " + userDir + " to " + backupDirectory);
        ArrayList<String> fileList = new ArrayList<>();
        File sourceFiles = new File(sourceDirectory);
        // The trailing separator makes getFileList yield relative names without a leading
        // separator, so they join cleanly onto the backup and user.dir paths.
        String replacePath = sourceDirectory + fileSeparator;
        getFileList(fileList, sourceFiles, replacePath);
        serverLogger.log("installFiles", "\tGetting file list from " + sourceDirectory);
        if (!fileList.isEmpty()) {
            
            // Create backup directory if necessary
            File backupFolder = new File(backupDirectory);
            if (!backupFolder.exists()) {
                // mkdir creates only the backup folder itself; subfolders are made per file below.
                backupFolder.mkdir();
            }
            
           // Move current user files to backup directory
            updateProgressBar(85, "Backup and Installing files . . .", 0);
            for (int i = 0; i < fileList.size(); i++) {

                // Get the next user file name
                String fileName = fileList.get(i);
                
                // If the backup file already exists, delete it so we can replace it
                File backupFile = new File(backupDirectory + fileName);
                // renameTo generally fails when the target exists, so an older backup is deleted
                // first to make room for the new one.
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                else {
                    // The backup file does not exist, create the directory, if needed
                    File destinationParent = backupFile.getParentFile();
                    destinationParent.mkdirs();
                }

                // Move the user file to the backup folder before moving an update
                File sourceFile = new File(userDir + "/" + fileName);
                if (sourceFile.exists()) {
                    // A failed backup skips installing that file, so the user copy is never
                    // overwritten without a backup.
                    if (!sourceFile.renameTo(backupFile)) {
                        serverLogger.log("installFiles", "\tBackup of " + fileName + " FAILED");
                        installed = false;
                        continue;
                    }
                }
                else {
                    // The user file does not exist, create the directory, if needed
                    File destinationParent = sourceFile.getParentFile();
                    // A file new to this update may sit in a folder that does not yet exist under
                    // user.dir, so its parent is created before the move.
                    destinationParent.mkdirs();
                }
                
                // Move the installation files to the user folder
                File installFile = new File(sourceDirectory + fileSeparator + fileName);
                // A missing temp file is skipped without marking failure; only a failed rename
                // sets installed to false.
                if (installFile.exists() && !installFile.renameTo(sourceFile)) {
                    serverLogger.log("installFiles", "\tInstall of " + fileName + " FAILED");
                    installed = false;
                }
            }
        }
        return installed;
    }
    
    /**
     * Runs sc query through cmd.exe and reports true unless the output contains "OpenService
     * FAILED" or "STOPPED", so a missing or stopped service counts as not a service.
     */
    private boolean queryAccuServerService() {
        
        ProcessBuilder pb;
        Process process;
        String line = "";
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        // Starts true, so if the query cannot run and throws, the update still takes the service
        // path.
        boolean result = true;
        
        try {
            
            // Query AccuServer to see if it is running as a service
            serverLogger.log("queryAccuServerService", "Check if AccuServer-Service exists");
            String[] findService = {"cmd.exe", "/c", "sc", "query", "AccuServer-Service"}; 
            pb = new ProcessBuilder(findService);
            process = pb.start();

            // Read the output from the query command
            inputStream = process.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            while ((line = bufferedReader.readLine()) != null) {
                
                // Check if a well-known string is in the response.
                if (line.contains("OpenService FAILED") || line.contains("STOPPED")) {
                    result = false;
                }
            }
            bufferedReader.close();
            // Waits for the command to exit after all of its output has been read; the exit code
            // is not checked.
            process.waitFor();
        }
        catch (Exception ex) {
            handleException(ex);
        }
        
        return result;
    }
    
    /**
     * Runs net start through cmd.exe and waits for it; a non-zero exit code is only logged, and
     * the later ping decides success.
     */
    private void startAccuServerService() {
        
        ProcessBuilder pb;
        Process process;

        try {
            String[] startService = {"cmd.exe", "/c", "net", "start", "AccuServer-Service"}; 
            pb = new ProcessBuilder(startService);
            process = pb.start();
            int processResponse = process.waitFor();

            // Write a log message
            if (processResponse == 0) {
                serverLogger.log("startAccuServerService", "AccuServer Service Restarted");
            }
            else {
                serverLogger.log("startAccuServerService", "Restart of AccuServer Service FAILED");
            }
            updateProgressBar(90, "Restarting AccuServer . . .", 0); 
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }
    
    /**
     * Runs net stop through cmd.exe and echoes its output to the console until the stream ends;
     * the exit code is not checked, and the ping loop in startAccuSolviNia confirms the stop.
     */
    private void stopAccuServerService() {
        
        ProcessBuilder pb;
        Process process;
        String line = "";
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        
        try {
            // Stop the AccuServer-Service
            String[] stopService = {"cmd.exe", "/c", "net", "stop", "AccuServer-Service"}; 
            pb = new ProcessBuilder(stopService);
            
            process = pb.start();
            serverLogger.log("stopAccuServerService", "Stopping AccuServer-Service");
            
            // Read the output from the stop command
            inputStream = process.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            while ((line = bufferedReader.readLine()) != null) {

                System.out.println (line);
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }
    
    private void startAccuServerExe() {
        
        try {
            // The path is wrapped in quotes so a working directory containing spaces is still
            // passed to cmd.exe as one command.
            String accuServerExe = "\"" + System.getProperty("user.dir") + System.getProperty("file.separator") + "AccuServer.exe\"";
            String[] commands = {"cmd.exe", "/c", accuServerExe};
            
            ProcessBuilder builder = new ProcessBuilder(commands);
            // The process is started but not waited on, since the server keeps running; the poll
            // below checks that it answers.
            builder.start(); 

            updateProgressBar(90, "Restarting AccuServer . . .", 0); 
            serverLogger.log("startAccuServerExe", "Restarting AccuServer");
        }
        catch(Exception ex) {
            handleException(ex);
        }
        
        // Make sure AccuServer has restarted before quitting this program
        boolean startupInProgress = true;
        // Polls up to 10 times, 200 ms apart, each time with a fresh connector; an exception
        // leaves the reply empty and causes another try.
        int retries = 10;
        while (startupInProgress && retries > 0) {
            retries = retries - 1;
            String restartReply = "";
            try {
                ServerSocketConnector serverConnector = new ServerSocketConnector(this, serverAddress, serverPort);
                restartReply = serverConnector.pingServer();
            }
            catch (Exception ex) { 
            }
            if (restartReply == null || restartReply.contains("OK")) {
                updateProgressBar(73, "AccuServer Restart Complete . . .", 0);     
                startupInProgress = false;
                retries = 0;
            }
            else {
                try {
                    Thread.sleep(200);
                }
                catch (Exception ex) { }
            }
        }
    }
    
    /**
     * Unpacks every entry of zipFile under extractFolder, skipping any entry whose resolved path
     * falls outside that folder. With updatePercent it spreads 10 points of progress over the
     * entries, starting from 60 on each call.
     */
    private void extractFiles(String zipFile, String extractFolder, boolean updatePercent) {
        
        try (ZipFile zip = new ZipFile(zipFile)) {
            int BUFFER = 2048;
            new File(extractFolder).mkdir();
            // Made canonical once so that isInsideFolder compares against a resolved base path.
            File baseFolder = new File(extractFolder).getCanonicalFile();
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

            // Progress step per entry, spread over 10 percent
            double percentIncrement = 1.0;
            if (updatePercent && zipFileEntries != null && zip.size() > 0) {
                // For example, 4 entries give 2.5 points each, so the bar reads 62, 65, 68 and 70.
                percentIncrement = 10.0 / zip.size();
            }
            double startPercent = 60.0;

            // Process each entry
            while (zipFileEntries.hasMoreElements()) {
                // Grab a zip file entry
                ZipEntry entry = zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File destFile = new File(extractFolder, currentEntry);
                // Entries such as ../x resolve outside the base folder and are logged and skipped
                // instead of written.
                if (!isInsideFolder(baseFolder, destFile)) {
                    serverLogger.log("extractFiles", "\tSkipping entry outside of " + extractFolder + " : " + currentEntry);
                    continue;
                }
                File destinationParent = destFile.getParentFile();

                // Create the parent directory structure if needed
                destinationParent.mkdirs();
                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    int currentByte;
                    // Establish buffer for writing file
                    byte[] data = new byte[BUFFER];

                    // Write the current file to disk
                    FileOutputStream fos = new FileOutputStream(destFile);
                    try (BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER)) {
                        // Read and write until last byte is encountered
                        while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, currentByte);
                        }
                        dest.flush();
                    }
                    is.close();
                }
                if (updatePercent) {
                    startPercent = startPercent + percentIncrement;
                    DecimalFormat decimalFormat = new DecimalFormat("####0;-####0");
                    // DecimalFormat rounds half-even with no grouping, so 62.5 becomes 62 and 67.5
                    // becomes 68 before parsing back to an int.
                    updateProgressBar(Integer.parseInt(decimalFormat.format(startPercent)), "Unzipping files . . .", 0);
                }
            }
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Canonicalises the file path, which resolves .. segments, and accepts it only if it equals
     * the base or lies under the base followed by a separator, so a sibling such as tempX is not
     * treated as inside temp.
     */
    private boolean isInsideFolder(File baseFolder, File file) throws IOException {
        
        String basePath = baseFolder.getPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Prints and logs only the exception message, which can be null; callers carry on with their
     * fallback value.
     */
    public void handleException(Exception ex) {
        
        String message = ex.getMessage();
        System.out.println("Exception : " + message);
        serverLogger.log("AccuSolviNia", "AccuSolviNia Exception : " + message);
    }
    
    /**
     * Timer task that fires the update once when the current minute equals installTime and then
     * cancels itself.
     */
    private class InstallTimer extends TimerTask {

        @Override
        public void run() {

           Date now = new Date(); // Current Date/Time
           SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
           String timeNow = timeFormat.format(now);
           // Because the task runs every 10 seconds, the minute is matched within its first 10
           // seconds, and cancel stops a second match inside the same minute.
           if (timeNow.equalsIgnoreCase(installTime)) {
               cancel();
               // The update runs on the timer's thread, not on the main thread.
               startAccuSolviNia();
           }
        }
    }
    
    /**
     * Loads the icon from the SolviNia folder inside AccuSolviNia.jar in the working directory;
     * any failure is logged and gives a null image, which setIconImage accepts.
     */
    private Image readImageFromJar(String imageName) {
   
        String jarFileName;
        Image image = null;
        try {
            jarFileName = System.getProperty("user.dir") + System.getProperty("file.separator") + "AccuSolviNia.jar";
            JarFile jarFile = new JarFile(jarFileName);
            JarEntry entry = jarFile.getJarEntry("SolviNia/" + imageName);
            InputStream input = jarFile.getInputStream(entry);
            image = ImageIO.read(input);
            jarFile.close();
        }
        catch (Exception ex) {
            handleException(ex);
        }
        
        return image;
    }       
}
