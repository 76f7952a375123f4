/*
 * Runs a lock round trip the way a caller would. It creates LOCK_TABLE in an in-memory H2
 * database, builds and prints an Article with two Attachments, then has alice take, check and
 * release the Article's lock while bob tries before and after. The lock manager opens the database
 * by URL on its own, so the table must exist before the first tryLock.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import kame.hibernate.chap02.model.Article;
import kame.hibernate.chap02.model.Attachment;
import kame.hibernate.lock.JDBCLockManagerImpl;
import kame.hibernate.lock.LockManager;

/**
 * The library used as a caller would: an Article with two Attachments, locked through
 * JDBCLockManagerImpl on an H2 database in memory. Run it as the README says.
 */
public class LockExample {

    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection below
        // closes, so LOCK_TABLE is still there for the lock manager.
        String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
        try (Connection conn = DriverManager.getConnection(url, "sa", "");
                Statement stmt = conn.createStatement()) {
            stmt.execute("runscript from 'classpath:/lock_table.sql'");
        }
        LockManager lockManager = new JDBCLockManagerImpl("org.h2.Driver", url, "sa", "", 60000);

        Article article = new Article();
        article.setId(1L);
        article.setTitle("Offline locks");
        article.setContent("One owner edits at a time.");
        Attachment first = new Attachment();
        first.setId(10L);
        article.addAttachment(first);
        Attachment second = new Attachment();
        second.setId(11L);
        article.addAttachment(second);
        System.out.print(article);

        // A lock is keyed by the entity's class name plus its id as a string, and the third
        // argument names the owner.
        String className = Article.class.getName();
        String id = article.getId().toString();
        System.out.println("alice tryLock: " + lockManager.tryLock(className, id, "alice"));
        System.out.println("bob tryLock: " + lockManager.tryLock(className, id, "bob"));
        System.out.println("alice checkOwnLock: " + lockManager.checkOwnLock(className, id, "alice"));
        lockManager.unlock(className, id, "alice");
        System.out.println("alice unlock: done");
        System.out.println("bob tryLock: " + lockManager.tryLock(className, id, "bob"));
    }
}
