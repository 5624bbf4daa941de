/*
 * Wraps a FelNode's text in an ANTLR CommonToken with token type -1.
 */
package kd.taxc.bdtaxr.common.refactor.formula.fel.optimizer;

import com.greenpineyu.fel.parser.FelNode;

import org.antlr.runtime.CommonToken;

class ConstOptToken extends CommonToken {

    ConstOptToken(FelNode felNode) {
        super(-1, felNode.getText());
    }
}
