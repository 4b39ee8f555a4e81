/*
 * Accepts TCP connections on a listening socket, checks that each one opens with a fixed handshake
 * sequence, and hands each accepted socket to a Client that runs its own driver. startDriver runs
 * the accept loop on a new thread. stopDriver stops every registered client, signals the loop,
 * waits for it to end and then closes the listening socket. The client list is static, so sockets
 * registered through forwardClientSocket, which skips the handshake, share it with every Server
 * instance.
 */
package sk.renbelix.ekasask.client.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import sk.renbelix.ekasask.localization.Localization;

/**
 * Server for communication from client.
 * 
 */
public class Server implements Runnable
{
  /**
   * A peer must send exactly these 13 bytes first; a match gets reply byte 6, a mismatch gets 21
   * and the connection is closed.
   */
  public static final byte[] INIT_SEQUENCE = new byte[]{0x1C, 0x01, (byte)0x94, 0x53, 0x59, 0x53, 0x54, 0x52, 0x41, 0x59, 0x00, 0x04, (byte)0xCA};
  private int port;
  private ServerSocket listenSocket;
  private boolean running = false;
  private boolean stopSignal = false;
  private static List<Client> clients = new ArrayList<Client>();
  Thread thread;

  
  public Server() throws Exception
  {
    this(0);
  }
  
  
  public Server(int port) throws Exception
  {
    setPort(port);
    Locale currentLocale = new Locale("sk");
    Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.ekasask.client.localization.ekasask", currentLocale));
  }


  
  public void setPort(int port) throws Exception
  {
    this.port = port;
    // Binding happens here, so a port already in use makes the constructor throw; the 2000 ms
    // accept timeout lets the loop check stopSignal regularly.
    listenSocket = new ServerSocket(this.port);
    listenSocket.setSoTimeout(2000);
  }
  
  

  @Override
  public void run() 
  {

    running = true;
    stopSignal = false;
    
    try
    {
      mloop:
      while (!stopSignal)
      {
        Socket connection;
        
        try {
          connection = listenSocket.accept();
        }
        catch (SocketTimeoutException ce)
        {
          continue mloop;
        }

        try {
        // The handshake reads use the same 2 second timeout; a timeout is an IOException, so the
        // connection is closed.
        connection.setSoTimeout(listenSocket.getSoTimeout());
        InputStream in = connection.getInputStream();
        OutputStream os = connection.getOutputStream();
        
        byte[] buf = new byte[INIT_SEQUENCE.length];
        // Only one read is made, so the connection is closed when fewer than 13 bytes arrive in
        // that read.
        if (in.read(buf) != INIT_SEQUENCE.length)
        {
          try {connection.close();} catch (Exception nic) {}
          continue mloop;
        }
        if (!Arrays.equals(buf, INIT_SEQUENCE))
        {
          // Nie sme my
          os.write(21);
          os.flush();
          try {connection.close();} catch (Exception nic) {}
          continue mloop;
        }
        
        // Zacalo to nie je nakodene vsak vieme, ze to sme my
        os.write(6);
        os.flush();
        
        // Zero removes the timeout, so the client's later reads can block indefinitely.
        connection.setSoTimeout(0);
        addClient(connection);
        }
        catch (IOException ioe)
        {
          try {connection.close();} catch (Exception nic) {}
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    

    running = false;
  }

  public void addClient(Socket connection) throws IOException {
    Client cl = new Client(connection);
    clients.add(cl);
    cl.startDriver();
  }
  
  
  public synchronized void startDriver()
  {
    thread = new Thread(this);
    thread.start();
  }

  
  public synchronized void stopDriver()
  {
    for (Client cl : clients)
      cl.stopDriver();
    stopSignal = true;
    // Interrupting does not break a blocked accept, so the loop ends only after the current accept
    // times out, up to about 2 seconds, while this method spins until running drops.
    thread.interrupt();
    while (running)
      try {Thread.sleep(5);} catch (Exception e) {};
    try {listenSocket.close();} catch (IOException e) { e.printStackTrace();}
  }
  
  
  public static void forwardClientSocket(Socket clientSocket) throws IOException
  {
    clientSocket.setSoTimeout(0);
    Client cl = new Client(clientSocket);
    clients.add(cl);
    cl.startDriver();
  }
}
