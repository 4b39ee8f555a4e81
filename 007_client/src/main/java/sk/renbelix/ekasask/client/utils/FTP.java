package sk.renbelix.ekasask.client.utils;

/**
 * Stahovanie suborov aktualizacie zo servera cez FTP (adresa ftp://[pouzivatel:heslo@]server/cesta);
 * loadInfo a copyRemoteFile su tie z HTTP, spojenie sa otvori podla protokolu adresy.
 */
public class FTP extends HTTP {
}
