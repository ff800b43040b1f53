package net.obralio.commander.mail

import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Base64

/**
 * The mail server the mail tests run against, from Debian's packages (GreenMail's SMTP has no
 * STARTTLS): Dovecot serves IMAPS on 993 and Postfix SMTP submission with STARTTLS on 587, handing
 * mail to Dovecot over LMTP and checking passwords through Dovecot. Both bind the address the hosts
 * file gives mail.example, with the stand-ins' certificate; their configs, logs and mail live under
 * target/mail-server. Started once per test JVM, stopped when it exits.
 */
object MailServer {
    /**
     * Every port check and both daemon configs use this address, not loopback.
     */
    private val ip: String = InetAddress.getByName("mail.example").hostAddress
    private val keystore = File(System.getProperty("standin.keystore"))
    /**
     * The keystore's grandparent directory, plus mail-server.
     */
    private val dir = File(keystore.parentFile.parentFile, "mail-server")
    private val postfix = File(dir, "postfix")
    private var count = 0

    /**
     * Reading started runs start once; lazy's default synchronized mode keeps two first callers
     * from both starting.
     */
    private val started: Unit by lazy { start() }

    /** A new account (a fresh name each call) with [password]; gives its address. */
    @Synchronized fun account(name: String, password: String): String {
        started
        val address = "$name${++count}@mail.example"
        File(dir, "users").appendText("$address:{PLAIN}$password\n")
        // Dovecot may still refuse a login in the moment it rereads the file.
        val end = System.currentTimeMillis() + 10_000
        // tryLogin gives null on success. Anything else is retried every 200 ms for up to 10 s.
        while (Mailbox(address, password).tryLogin() != null) {
            check(System.currentTimeMillis() < end) { "$address cannot log in; see $dir" }
            Thread.sleep(200)
        }
        return address
    }

    private fun start() {
        // Stops daemons left by an earlier JVM in the same directory, then waits for both ports to
        // be free before binding them again.
        stop()
        listOf(993, 587).forEach { port -> awaitPort(port, open = false) }
        // Deleted only after stop, which needs the old main.cf and run/master.pid.
        dir.deleteRecursively()
        listOf(File(dir, "run"), File(dir, "mail"), File(postfix, "queue"), File(postfix, "data")).forEach { it.mkdirs() }
        // Maildirs are written as user mail, the userdb uid. Postfix's data directory must belong
        // to postfix.
        chown(File(dir, "mail"), "mail")
        chown(File(postfix, "data"), "postfix")
        writePem()
        // Starts with no accounts; account appends lines in Dovecot's passwd-file form.
        File(dir, "users").writeText("")
        File(dir, "dovecot.conf").writeText(dovecotConf())
        File(postfix, "main.cf").writeText(postfixMain())
        File(postfix, "master.cf").writeText(POSTFIX_MASTER.replace("IP", ip))
        run("dovecot", "-c", "$dir/dovecot.conf")
        run("postfix", "-c", "$postfix", "start")
        // Registered once both daemons have started, so stop runs when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread(::stop))
        // Ready only once both ports accept connections, each within 20 s.
        listOf(993, 587).forEach { port -> awaitPort(port) }
    }

    private fun stop() {
        if (File(postfix, "main.cf").exists()) runCatching { run("postfix", "-c", "$postfix", "stop") }
        File(dir, "run/master.pid").takeIf { it.exists() }?.let { runCatching { run("kill", it.readText().trim()) } }
    }

    /** Runs [cmd] to its end; the daemons it leaves keep its output file, not a pipe this waits on. */
    private fun run(vararg cmd: String) {
        // redirectOutput to a file truncates it, so a failure message shows only the last
        // command's output.
        val out = File(dir.parentFile, "mail-server.out")
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).redirectOutput(out).start()
        check(p.waitFor() == 0) { "${cmd.joinToString(" ")} failed (are dovecot-imapd, dovecot-lmtpd and postfix installed?): ${out.readText()}" }
    }

    private fun chown(f: File, user: String) {
        val lookup = f.toPath().fileSystem.userPrincipalLookupService
        Files.setOwner(f.toPath(), lookup.lookupPrincipalByName(user))
        Files.getFileAttributeView(f.toPath(), java.nio.file.attribute.PosixFileAttributeView::class.java)
            .setGroup(lookup.lookupPrincipalByGroupName(user))
    }

    private fun awaitPort(port: Int, open: Boolean = true) {
        val end = System.currentTimeMillis() + 20_000
        // A connect that succeeds counts as open. With open = false, the loop waits until connects
        // fail.
        while (runCatching { Socket(ip, port).close() }.isSuccess != open) {
            check(System.currentTimeMillis() < end) { "$ip:$port not ${if (open) "open" else "free"}; see $dir" }
            Thread.sleep(100)
        }
    }

    /** The stand-ins' key and certificate (server.p12) as the PEM files Dovecot and Postfix read. */
    private fun writePem() {
        // The keystore and its entry are opened with the same password.
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "standin".toCharArray()) } }
        val key = ks.getKey("standin", "standin".toCharArray()) as PrivateKey
        fun pem(type: String, der: ByteArray) =
            "-----BEGIN $type-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)}\n-----END $type-----\n"
        // A PKCS12 private key encodes as PKCS#8 DER, which matches the PRIVATE KEY header.
        File(dir, "key.pem").writeText(pem("PRIVATE KEY", key.encoded))
        File(dir, "cert.pem").writeText(pem("CERTIFICATE", ks.getCertificate("standin").encoded))
    }

    /**
     * Port 0 turns plain IMAP off, so only IMAPS on 993 listens. The lmtp and auth sockets are
     * mode 0666 so that Postfix, running as another user, can use them.
     */
    private fun dovecotConf() = """
        base_dir = $dir/run
        state_dir = $dir/state
        log_path = $dir/dovecot.log
        protocols = imap lmtp
        listen = $ip
        ssl = required
        ssl_cert = <$dir/cert.pem
        ssl_key = <$dir/key.pem
        auth_mechanisms = plain login
        first_valid_uid = 1
        passdb {
          driver = passwd-file
          args = scheme=PLAIN $dir/users
        }
        userdb {
          driver = static
          args = uid=mail gid=mail home=$dir/mail/%d/%n
        }
        mail_location = maildir:~/Maildir
        service imap-login {
          inet_listener imap {
            port = 0
          }
          inet_listener imaps {
            port = 993
            ssl = yes
          }
        }
        service lmtp {
          unix_listener $dir/lmtp {
            mode = 0666
          }
        }
        service auth {
          unix_listener $dir/auth {
            mode = 0666
          }
        }
    """.trimIndent()

    /**
     * Only mail.example is delivered, over Dovecot's LMTP socket; any other domain fails. TLS is
     * required before AUTH, and relaying needs a SASL login checked through Dovecot's auth socket.
     */
    private fun postfixMain() = """
        compatibility_level = 3.6
        queue_directory = $postfix/queue
        data_directory = $postfix/data
        meta_directory = /etc/postfix
        shlib_directory = /usr/lib/postfix
        inet_interfaces = loopback-only
        inet_protocols = ipv4
        myhostname = mail.example
        mydestination =
        virtual_mailbox_domains = mail.example
        virtual_transport = lmtp:unix:$dir/lmtp
        default_transport = error:only mail.example is served
        smtpd_tls_cert_file = $dir/cert.pem
        smtpd_tls_key_file = $dir/key.pem
        smtpd_tls_security_level = encrypt
        smtpd_tls_auth_only = yes
        smtpd_sasl_auth_enable = yes
        smtpd_sasl_type = dovecot
        smtpd_sasl_path = $dir/auth
        smtpd_relay_restrictions = permit_sasl_authenticated, reject
        maillog_file_prefixes = $dir
        maillog_file = $dir/postfix.log
    """.trimIndent()

    // The submission port on the mail.example address, and the queue's own services.
    private val POSTFIX_MASTER = """
        IP:587    inet  n - n - - smtpd
        cleanup   unix  n - n - 0 cleanup
        qmgr      unix  n - n 300 1 qmgr
        rewrite   unix  - - n - - trivial-rewrite
        bounce    unix  - - n - 0 bounce
        defer     unix  - - n - 0 bounce
        trace     unix  - - n - 0 bounce
        verify    unix  - - n - 1 verify
        proxymap  unix  - - n - - proxymap
        error     unix  - - n - - error
        retry     unix  - - n - - error
        discard   unix  - - n - - discard
        lmtp      unix  - - n - - lmtp
        anvil     unix  - - n - 1 anvil
        scache    unix  - - n - 1 scache
        postlog   unix-dgram n - n - 1 postlogd
        tlsmgr    unix  - - n 1000? 1 tlsmgr
    """.trimIndent()
}
