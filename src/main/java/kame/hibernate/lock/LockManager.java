package kame.hibernate.lock;

/**
 * 悲観的オフラインロックマネージャ
 *
 */
public interface LockManager {

    /**
     * ロックの取得を試みます。
     *
     * @param className
     *            クラス名
     * @param id
     *            オブジェクトID
     * @param owner
     *            オーナ
     * @return ロックの獲得に成功した場合はtrue、失敗した場合はfalse
     */
    boolean tryLock(String className, String id, String owner);

    /**
     * ロックの所有をチェックします。 以下条件を満たす場合はtrue、満たさない場合はfalse
     *
     * <ul>
     * <li>ロックテーブルに指定されたロックの情報が存在する</li>
     * <li>ロックテーブルの有効期限を超えていない</li>
     * </ul>
     *
     * @param className
     *            クラス名
     * @param id
     *            オブジェクトID
     * @param owner
     *            オーナ
     * @return ロックを所有している場合はtrue
     */
    boolean checkOwnLock(String className, String id, String owner);

    /**
     * ロックの開放を行います。
     *
     * @param className
     *            クラス名
     * @param id
     *            オブジェクトID
     * @param owner
     *            オーナ
     */
    void unlock(String className, String id, String owner);

}
