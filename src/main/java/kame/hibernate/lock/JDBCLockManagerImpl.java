/*
 * Implements pessimistic offline locks on LOCK_TABLE rows keyed by class name and entity id, each
 * row holding an owner and an expiration timestamp. Every public call opens its own DriverManager
 * connection from the stored URL and credentials and closes it in a finally block. tryLock reads
 * the row with select for update inside a transaction, then inserts a new lock, renews the
 * caller's own lock, or takes over another owner's expired one. checkOwnLock reports whether the
 * owner holds an unexpired row, and unlock deletes the owner's row. SQL failures reach callers as
 * RuntimeException.
 */
package kame.hibernate.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * 悲観的オフラインロックを実現する為のjdbcロックマネージャ実装
 *
 */
public class JDBCLockManagerImpl implements LockManager {

    /** the number of milliseconds for lock timeout. */
    private long timeout;

    /** JDBC URL */
    private String jdbcUrl;

    /** database username. */
    private String dbUser;

    /** database password. */
    private String pass;

    /**
     * JDBCロックマネージャを初期化します。
     *
     * @param jdbcDriver
     *            the jdbc driver name
     * @param jdbcUrl
     *            JDBC URL
     * @param dbUser
     *            database username
     * @param pass
     *            database password
     * @param timeout
     *            the number of milliseconds for lock timeout
     */
    public JDBCLockManagerImpl(String jdbcDriver, String jdbcUrl, String dbUser, String pass, long timeout) {
        try {
            // Loads the driver class so DriverManager can find it; a missing class becomes an
            // InstantiationError, an Error rather than an Exception.
            Class.forName(jdbcDriver);
            this.jdbcUrl = jdbcUrl;
            this.dbUser = dbUser;
            this.pass = pass;
            this.timeout = timeout;
        } catch (ClassNotFoundException e) {
            throw new InstantiationError(e.getMessage());
        }
    }

    /**
     * データベースへの接続を取得します。
     *
     * @return データベースへの接続.
     * @throws SQLException
     *             データベース関連の例外が発生した場合に
     */
    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(this.jdbcUrl, this.dbUser, this.pass);
    }

    /**
     * 現在時間 + timeoutで有効期限のタイムスタンプを作成します。
     *
     * @return 有効期限のタイムスタンプ
     */
    private Timestamp createExpiration() {
        // With a timeout of 30000, the lock expires 30 seconds after this call.
        return new Timestamp(System.currentTimeMillis() + this.timeout);
    }

    /**
     * 有効期限のチェックを行います。
     *
     * @param expirationTime
     *            チェック対象の有効期限
     * @return 有効期限が過ぎた場合にtrue
     */
    private boolean checkExpired(Timestamp expirationTime) {
        // The comparison is strict, so an expiration equal to the current millisecond still counts
        // as valid.
        if (expirationTime.getTime() < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean tryLock(String className, String entityId, String owner) {

        Connection conn = null;
        PreparedStatement pstmtSelect = null;
        ResultSet rsSelect = null;
        PreparedStatement pstmtInsert = null;
        PreparedStatement pstmtUpdate = null;
        try {
            conn = getConnection();
            // Autocommit is off so the row lock taken by select for update lasts until the commit
            // below.
            conn.setAutoCommit(false);

            /* select ... for updateでselect対象の行をロックする */
            pstmtSelect = conn.prepareStatement(
                    "select OWNER, EXPIRATION from LOCK_TABLE " + "where CLASSNAME = ? and ENTITYID = ? for UPDATE");
            pstmtSelect.setString(1, className);
            pstmtSelect.setString(2, entityId);
            rsSelect = pstmtSelect.executeQuery();

            if (rsSelect.next()) {
                /* レコードが存在する場合 */
                String lockOwner = rsSelect.getString(1);
                Timestamp expirationTime = rsSelect.getTimestamp(2);

                // 他のオーナーのロックでも期限切れの場合はロックを入れ替える
                if (!lockOwner.equals(owner)) {
                    // A different owner's lock that has not yet expired blocks the caller.
                    if (!this.checkExpired(expirationTime)) {
                        return false;
                    }

                    /* 以前のロックが期限切れなので、オーナーを変更して期限を更新 */
                    pstmtUpdate = conn.prepareStatement(
                            "update LOCK_TABLE set OWNER = ?, EXPIRATION = ?" + "where CLASSNAME = ? and ENTITYID = ?");
                    pstmtUpdate.setString(1, owner);
                    pstmtUpdate.setTimestamp(2, this.createExpiration());
                    pstmtUpdate.setString(3, className);
                    pstmtUpdate.setString(4, entityId);
                    // Takes over the expired lock; an update count other than one is reported as
                    // failure.
                    int updatedCount = pstmtUpdate.executeUpdate();
                    if (updatedCount != 1) {
                        return false;
                    }
                } else {
                    /* すでに自身でロックの獲得済みなので期限を更新 */
                    pstmtUpdate = conn.prepareStatement(
                            "update LOCK_TABLE set EXPIRATION = ?" + "where CLASSNAME = ? and ENTITYID = ?");
                    pstmtUpdate.setTimestamp(1, this.createExpiration());
                    pstmtUpdate.setString(2, className);
                    pstmtUpdate.setString(3, entityId);
                    // Renewal moves the expiration forward, so repeated tryLock calls by the same
                    // owner keep the lock alive.
                    pstmtUpdate.executeUpdate();
                }
            } else {
                /* レコードが存在しない場合はレコード作成 */
                pstmtInsert = conn.prepareStatement("insert into LOCK_TABLE values (?, ?, ?, ?)");
                pstmtInsert.setString(1, className);
                pstmtInsert.setString(2, entityId);
                pstmtInsert.setString(3, owner);
                pstmtInsert.setTimestamp(4, this.createExpiration());
                // When no row exists, select for update has nothing to lock, so two callers can
                // both reach this insert. SQLSTATE class 23 is an integrity constraint violation
                // and class 22 a data exception; both are reported as a lock not acquired. Any
                // other state is rethrown and wrapped below.
                try {
                    pstmtInsert.executeUpdate();
                } catch (SQLException ex) {
                    String sqlState = ex.getSQLState();
                    if (sqlState != null && sqlState.length() >= 2) {
                        String sqlStateClass = sqlState.substring(0, 2);
                        if (sqlStateClass.equals("22") || sqlStateClass.equals("23")) {
                            /*すでに登録済みの場合は失敗*/
                            return false;
                        }
                    }
                    throw ex;
                }
            }
            conn.commit();
        } catch (SQLException ex) {
            throw new RuntimeException("execute fail : " + ex.getMessage(), ex);
        } finally {
            // Resources close in reverse order of opening, and close errors are swallowed so they
            // neither mask the result nor the exception in flight.
            if (pstmtInsert != null) {
                try {
                    pstmtInsert.close();
                } catch (SQLException e) {
                }
            }
            if (pstmtUpdate != null) {
                try {
                    pstmtUpdate.close();
                } catch (SQLException e) {
                }
            }
            if (rsSelect != null) {
                try {
                    rsSelect.close();
                } catch (SQLException e) {
                }
            }
            if (pstmtSelect != null) {
                try {
                    pstmtSelect.close();
                } catch (SQLException e) {
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
        // Reached only after the commit, whether the lock was inserted, renewed or taken over.
        return true;
    }

    @Override
    public boolean checkOwnLock(String className, String id, String owner) {
        Connection conn = null;
        PreparedStatement pstmtSelect = null;
        ResultSet rsSelect = null;
        try {
            conn = getConnection();

            // Because the owner is part of the filter, a row held by another owner looks the same
            // as no row.
            pstmtSelect = conn.prepareStatement("select EXPIRATION from LOCK_TABLE "
                    + "where CLASSNAME = ? and ENTITYID = ? and OWNER = ?");
            pstmtSelect.setString(1, className);
            pstmtSelect.setString(2, id);
            pstmtSelect.setString(3, owner);
            rsSelect = pstmtSelect.executeQuery();

            if (rsSelect.next()) {
                /* レコードが存在する場合は有効期限のチェック */
                Timestamp expirationTime = rsSelect.getTimestamp(1);
                // A row that exists but has passed its expiration does not count as owning the
                // lock.
                if (this.checkExpired(expirationTime)) {
                    /* 有効期限が切れている場合は失敗 */
                    return false;
                }
            } else {
                /* レコードが存在しない場合は失敗 */
                return false;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("execute fail : " + ex.getMessage(), ex);
        } finally {
            if (rsSelect != null) {
                try {
                    rsSelect.close();
                } catch (SQLException e) {
                }
            }
            if (pstmtSelect != null) {
                try {
                    pstmtSelect.close();
                } catch (SQLException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
        return true;
    }

    @Override
    public void unlock(String className, String id, String owner) {
        Connection conn = null;
        PreparedStatement pstmtDelete = null;
        try {
            conn = getConnection();

            /* OwnerをキーにDELETE */
            pstmtDelete = conn
                    .prepareStatement("delete from LOCK_TABLE where CLASSNAME = ? and ENTITYID = ? and OWNER = ?");
            pstmtDelete.setString(1, className);
            pstmtDelete.setString(2, id);
            pstmtDelete.setString(3, owner);
            // The delete matches the owner, so a row held by another owner is left in place, while
            // the caller's own expired row is still removed.
            int deletedCount = pstmtDelete.executeUpdate();
            if (deletedCount != 1) {
                // Zero deleted rows means this owner held no lock; this RuntimeException is not an
                // SQLException, so it passes the catch below unwrapped.
                throw new RuntimeException("not found own lock");
            }
        } catch (SQLException ex) {
            throw new RuntimeException("execute fail : " + ex.getMessage(), ex);
        } finally {
            if (pstmtDelete != null) {
                try {
                    pstmtDelete.close();
                } catch (SQLException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }

}
