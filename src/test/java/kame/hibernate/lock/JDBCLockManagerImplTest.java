/*
 * Exercises JDBCLockManagerImpl against a named in-memory H2 database whose LOCK_TABLE is
 * recreated before every test and dropped after it. Two managers share that table: one writes
 * locks good for a minute, the other writes locks already expired, so stale locks can be set up
 * without waiting. The tests cover taking, renewing and taking over locks, a race for one expired
 * lock, owner checks, unlocking, and how driver and SQL failures reach the caller.
 */
package kame.hibernate.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests JDBCLockManagerImpl on an H2 database in memory, with LOCK_TABLE made from lock_table.sql.
 */
public class JDBCLockManagerImplTest {

    private static final String DRIVER = "org.h2.Driver";

    /**
     * DB_CLOSE_DELAY=-1 keeps this database alive between connections, so the table made through
     * conn is visible to the managers' own connections; for the same reason rows would outlive a
     * test if dropTable did not drop the table.
     */
    private static final String URL = "jdbc:h2:mem:locks;DB_CLOSE_DELAY=-1";

    private static final String CLASS_NAME = "kame.hibernate.chap02.model.Article";

    private Connection conn;

    /** Locks for a minute. */
    private LockManager manager = new JDBCLockManagerImpl(DRIVER, URL, "sa", "", 60000);

    /** Writes locks that have already expired. */
    private LockManager expiredManager = new JDBCLockManagerImpl(DRIVER, URL, "sa", "", -60000);

    @Before
    public void createTable() throws SQLException {
        conn = DriverManager.getConnection(URL, "sa", "");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("runscript from 'classpath:/lock_table.sql'");
        }
    }

    @After
    public void dropTable() throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("drop table LOCK_TABLE");
        }
        conn.close();
    }

    @Test
    public void tryLock() {
        assertTrue(expiredManager.tryLock(CLASS_NAME, "1", "alice"));
        // the same owner renews its expired lock
        assertTrue(manager.tryLock(CLASS_NAME, "1", "alice"));
        assertTrue(manager.checkOwnLock(CLASS_NAME, "1", "alice"));
        // A live lock held by alice refuses bob and leaves alice's ownership unchanged.
        assertFalse(manager.tryLock(CLASS_NAME, "1", "bob"));
        assertTrue(manager.checkOwnLock(CLASS_NAME, "1", "alice"));

        // another owner takes over an expired lock
        assertTrue(expiredManager.tryLock(CLASS_NAME, "2", "alice"));
        // Once alice's lock has expired, bob's tryLock succeeds and ownership moves to him.
        assertTrue(manager.tryLock(CLASS_NAME, "2", "bob"));
        assertTrue(manager.checkOwnLock(CLASS_NAME, "2", "bob"));
        assertFalse(manager.checkOwnLock(CLASS_NAME, "2", "alice"));

        // an entity id longer than its column
        assertFalse(manager.tryLock(CLASS_NAME, new String(new char[256]).replace('\0', 'x'), "alice"));
    }

    @Test
    public void onlyOneOwnerTakesOverAnExpiredLockAtOnce() throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            for (int i = 0; i < 200; i++) {
                String id = String.valueOf(i);
                assertTrue(expiredManager.tryLock(CLASS_NAME, id, "carol"));
                // The barrier releases both threads together so their tryLock calls overlap; the
                // pool needs two threads, since with one the first task would wait at the barrier
                // forever.
                CyclicBarrier barrier = new CyclicBarrier(2);
                List<Future<Boolean>> results = new ArrayList<>();
                for (String owner : new String[] { "alice", "bob" }) {
                    results.add(executor.submit(() -> {
                        barrier.await();
                        return manager.tryLock(CLASS_NAME, id, owner);
                    }));
                }
                // get waits for each task; two unequal booleans mean exactly one owner took over
                // carol's expired lock in this round.
                assertNotEquals(results.get(0).get(), results.get(1).get());
            }
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void checkOwnLock() {
        assertFalse(manager.checkOwnLock(CLASS_NAME, "1", "alice"));
        assertTrue(expiredManager.tryLock(CLASS_NAME, "1", "alice"));
        // An owner's own lock no longer counts once it has expired.
        assertFalse(manager.checkOwnLock(CLASS_NAME, "1", "alice"));
    }

    @Test
    public void unlock() {
        assertTrue(manager.tryLock(CLASS_NAME, "1", "alice"));
        try {
            manager.unlock(CLASS_NAME, "1", "bob");
            fail();
        } catch (RuntimeException e) {
            // Unlocking someone else's lock is expected to throw a RuntimeException with this
            // exact message rather than do nothing.
            assertEquals("not found own lock", e.getMessage());
        }
        manager.unlock(CLASS_NAME, "1", "alice");
        assertFalse(manager.checkOwnLock(CLASS_NAME, "1", "alice"));
        assertTrue(manager.tryLock(CLASS_NAME, "1", "bob"));
    }

    @Test(expected = InstantiationError.class)
    public void constructorWithMissingDriver() {
        // A driver class that cannot be loaded is expected to surface from the constructor as
        // InstantiationError.
        new JDBCLockManagerImpl("no.such.Driver", URL, "sa", "", 60000);
    }

    @Test
    public void sqlFailureReachesCallerWithCause() {
        // This database has no LOCK_TABLE, so the query fails and the SQLException is expected as
        // the cause of a RuntimeException.
        LockManager noTable = new JDBCLockManagerImpl(DRIVER, "jdbc:h2:mem:empty", "sa", "", 60000);
        try {
            noTable.tryLock(CLASS_NAME, "1", "alice");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
    }
}
