// Stand-in for the Kingdee platform's algo JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
