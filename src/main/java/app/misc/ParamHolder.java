/*
 * Class whose only constructor takes an AccountSource and keeps no state.
 */
package app.misc;

import app.account.AccountSource;

public class ParamHolder {
        public ParamHolder(AccountSource params) {
        }

}
