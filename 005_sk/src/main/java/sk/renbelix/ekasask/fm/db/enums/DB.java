package sk.renbelix.ekasask.fm.db.enums;

/**
 * Kind of key a journal document is looked up by: its local UUID, the eKasa receipt id (UID),
 * the cash-register code (OKP) or the receipt number (PČD, new or old form).
 */
public enum DB {
	uuid, uid, okp, pcd, oldPcd
}
