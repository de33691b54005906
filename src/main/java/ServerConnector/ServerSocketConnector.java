/*
 * Opens a new TCP connection for each command, writes one text line and returns the one line the
 * server answers with. Both the connect and each read are bounded by TIMEOUT milliseconds. On any
 * failure the parent's handleException gets the exception and the caller gets a "ConnectError "
 * string, so every call returns a non-null string.
 */
package ServerConnector;

import SolviNia.SolviNia_2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerSocketConnector {

    private static final int TIMEOUT = 15000;
    
    private SolviNia_2 parent;
    private String serverAddress;
    private String serverPort;
    
    public ServerSocketConnector(SolviNia_2 parent, String serverAddress, String serverPort) {
        
        this.parent = parent;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }
    
    public String pingServer() {
        
        return sendCommand("PING");
    }
    
    public String shutdownServer() {
        
        return sendCommand("SHUTDOWN");
    }
    
    // Sends one line to AccuServer and returns the line it answers with
    private String sendCommand(String command) {
        
        try (Socket socket = new Socket()) {
            // The port is parsed on every call, so a non-numeric port shows up here as an
            // exception reported as a ConnectError, not when the object is built.
            socket.connect(new InetSocketAddress(serverAddress, Integer.parseInt(serverPort)), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            writer.println(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String reply = reader.readLine();
            // A server that closes without answering gives an empty string rather than null.
            return reply == null ? "" : reply;
        }
        catch (Exception ex) {
            parent.handleException(ex);
            return "ConnectError " + ex.getMessage();
        }
    }
}
