/*
 * Stand-in for an SSH host (and, with forwarding on, for a jump host): an Apache MINA SSHD server
 * on 127.0.0.1 with one password login, a fresh host key of its own, exec commands run by the local
 * /bin/sh, and SFTP rooted in a folder. A jump host allows direct-tcpip channels, so a client can
 * reach another SSH server through it. Tests start it; run alone with:
 *   java -cp target/test-classes:<test classpath> stubs.SshServerStub [port] [user] [password] [root]
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class SshServerStub implements AutoCloseable {
    private final SshServer server;
    /** The folder SFTP paths start from. */
    public final Path root;

    public SshServerStub(int port, String user, String password, Path root, boolean jumpHost) throws IOException {
        this.root = root;
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(password));
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        if (jumpHost) server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
    }

    public int port() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
        String user = args.length > 1 ? args[1] : "dev";
        String password = args.length > 2 ? args[2] : "dev";
        Path root = args.length > 3 ? Paths.get(args[3]) : Files.createTempDirectory("ssh-stub");
        SshServerStub s = new SshServerStub(port, user, password, root, true);
        System.out.println("SSH stand-in at 127.0.0.1:" + s.port() + " user " + user + ", SFTP root " + root);
        Thread.currentThread().join();
    }
}
