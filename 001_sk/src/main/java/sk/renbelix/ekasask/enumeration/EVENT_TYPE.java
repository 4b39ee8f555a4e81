/*
 * Lists five event kinds: START, SEND_START, SEND_FINISHED, END and ERROR.
 */
package sk.renbelix.ekasask.enumeration;

public enum EVENT_TYPE
{
    START
    ,SEND_START
    ,SEND_FINISHED
    ,END
    ,ERROR
}
