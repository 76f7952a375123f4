-- LOCK_TABLE: one row a pessimistic offline lock, kept by kame.hibernate.lock.JDBCLockManagerImpl.
create table LOCK_TABLE (
    CLASSNAME varchar(255) not null,
    ENTITYID varchar(255) not null,
    OWNER varchar(255) not null,
    EXPIRATION timestamp not null,
    primary key (CLASSNAME, ENTITYID)
);
