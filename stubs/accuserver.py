#!/usr/bin/env python3
# Stand-in for the point-of-sale server (AccuServer) that the updater maintains; the real one is not on these machines.
# Listens on 127.0.0.1 at the port given (first argument, else env SERVER_PORT, else 10000) and reads one line
# per connection: PING is answered OK; SHUTDOWN stops listening, is answered OK, and the server exits.
import os, socket, sys

port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("SERVER_PORT", "10000"))
server = socket.socket()
server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
server.bind(("127.0.0.1", port))
server.listen()
while True:
    conn, _ = server.accept()
    with conn:
        command = conn.makefile().readline().strip()
        if command == "SHUTDOWN":
            server.close()
            conn.sendall(b"OK\n")
            sys.exit(0)
        conn.sendall(b"OK\n" if command == "PING" else b"ERROR unknown command " + command.encode() + b"\n")
