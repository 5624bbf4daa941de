/*
 * Contract for turning an expression into a FelNode and checking a formula, returning a boolean.
 */
package kd.taxc.bdtaxr.common.refactor.formula.fel.parser;

import com.greenpineyu.fel.parser.FelNode;

public interface Parser {
    FelNode parse(String expression);
    boolean verify(String formula);
}
