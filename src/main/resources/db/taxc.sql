-- Tables of the taxc route written by raw SQL (kd.bos.db.DB); the stand-in host creates them in H2.

-- local message table: one row per MQ message sent by MQSender.send(List), its id carried by the message
CREATE TABLE T_BDTAXR_LOCALMESSAGE (
    FID BIGINT NOT NULL PRIMARY KEY,
    FTYPE VARCHAR(50),
    FCREATETIME TIMESTAMP,
    FEXPIRETIME TIMESTAMP
);
