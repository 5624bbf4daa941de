/*
 * Checks that a draft engine handler replaces one org's draft income rows with rows computed from
 * that org's rules, that deleteAllDraft removes only that org's rows, and that a failure in the
 * engine work or in the later save leaves the old rows in place. IncomeEngine writes into a shared
 * DraftEngineContext: a delete filter under "income" in the delete map and the new rows under
 * "income" in the account map. The tests observe the handler only through the store, so they
 * expect run to apply those deletes and saves after work returns and to undo them when anything
 * fails.
 */
package kd.taxc.bdtaxr.common.draft.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.handler.AbstractDraftEngineHandler;
import kd.taxc.bdtaxr.common.draft.engine.service.AbstractDraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.testdata.Rows;

public class AbstractDraftEngineHandlerTest {

    /** An engine that replaces the org's income rows of the period by one row per rule. */
    static class IncomeEngine extends AbstractDraftEngine<EngineModel, DynamicObject> {
        IncomeEngine(DraftEngineContext context) {
            // The handler's context is put into the inherited field, so whatever execute puts into
            // the maps is the same context the handler holds and the save-failure test writes to.
            this.draftEngineContext = context;
        }

        @Override
        protected List<DynamicObject> execute() {
            EngineModel model = getEngineModel();
            // The delete filter is recorded before the rows are computed. It selects by org alone,
            // not by period, so the org 200 row from setUp survives while every org 100 row goes.
            preWorkBeforeDelDraft(model);
            List<DynamicObject> rows = calDraftData(model);
            // The rows go under the same "income" key as the delete entry.
            draftEngineContext.getAccountDataMap().put("income", rows);
            return rows;
        }

        @Override
        public void preWorkBeforeDelDraft(EngineModel model) {
            draftEngineContext.getDelDataMap().put("income", Collections.singletonMap("tcvat_draft_income",
                    new QFilter[]{new QFilter("org", "=", Long.valueOf(model.getOrgId()))}));
        }

        @Override
        public List<DynamicObject> calDraftData(EngineModel model) {
            List<DynamicObject> rows = new ArrayList<>();
            // Yields one draft row per rule. For org 100 in setUp, rules R1 (10) and R2 (20) give
            // two rows carrying those rule numbers and amounts.
            for (DynamicObject rule : getRules(model)) {
                rows.add(Rows.row("tcvat_draft_income", "org", Long.valueOf(model.getOrgId()), "rule", rule.getString("number"),
                        "amount", rule.getBigDecimal("amount")));
            }
            return rows;
        }

        @Override
        public List<DynamicObject> getRules(EngineModel model) {
            // Rules are found by org only. The model's org id string is parsed with Long.valueOf
            // so that it matches the long org values stored in setUp.
            return Store.find("tcvat_rule_income", new QFilter("org", "=", Long.valueOf(model.getOrgId())));
        }

        @Override
        public List<DynamicObject> getRuleSourceData(EngineModel model, DynamicObject rule) {
            return Collections.emptyList();
        }

        @Override
        public void deleteData(EngineModel model) {
        }

        @Override
        public void runEngine(EngineModel model) {
        }
    }

    /** The smallest handler: one engine, run in the calling thread. */
    static class IncomeHandler extends AbstractDraftEngineHandler {
        /**
         * Each handler instance owns a fresh context, so the two handlers in the first test share
         * no maps.
         */
        final DraftEngineContext context = new DraftEngineContext();

        @Override
        public void init() {
            // work iterates the list set here, so init has to run before work.
            setDraftEngines(Collections.singletonList(new IncomeEngine(context)));
        }

        @Override
        public void sort() {
        }

        @Override
        public void work(EngineModel model, RequestContext rc) throws Exception {
            for (Object engine : getDraftEngines()) {
                // The cast holds because init only ever registers an IncomeEngine.
                IncomeEngine e = (IncomeEngine) engine;
                // Each engine gets the request context and the model before call(). Because the
                // engine runs in the calling thread, its exceptions surface inside work.
                e.setCtx(rc);
                e.setEngineModel(model);
                e.call();
            }
        }
    }

    private final EngineModel model = new EngineModel("100", "2024-03-01", "2024-03-31", "zzsybnsr", null);

    @Before
    public void setUp() {
        // Emptying the store gives every test the same four rows: an old draft for org 100, one
        // for org 200 that must never be touched, and two rules for org 100.
        Store.clear();
        Rows.save("tcvat_draft_income", "org", 100L, "rule", "OLD", "amount", BigDecimal.ONE);
        Rows.save("tcvat_draft_income", "org", 200L, "rule", "OTHER", "amount", BigDecimal.ONE);
        Rows.save("tcvat_rule_income", "org", 100L, "number", "R1", "amount", new BigDecimal("10"));
        Rows.save("tcvat_rule_income", "org", 100L, "number", "R2", "amount", new BigDecimal("20"));
    }

    @Test
    public void runReplacesTheOrgsDraftRowsAndDeleteAllDraftClearsThem() {
        new IncomeHandler().run(model);
        List<DynamicObject> rows = Store.find("tcvat_draft_income", new QFilter("org", "=", 100L));
        // Two rows, not three: the OLD row was deleted before R1 and R2 were saved. The R1 check
        // relies on rows coming back in rule order.
        assertEquals(2, rows.size());
        assertEquals("R1", rows.get(0).getString("rule"));
        // A fresh handler with an empty context still has to find and delete the org 100 rows from
        // the model alone.
        new IncomeHandler().deleteAllDraft(model);
        assertEquals(0, Store.find("tcvat_draft_income", new QFilter("org", "=", 100L)).size());
        // Only the org 200 row remains in the whole entity.
        assertEquals(1, Store.rows("tcvat_draft_income").size());
    }

    @Test
    public void aFailedEngineRunFailsAndKeepsTheOldRows() {
        IncomeHandler handler = new IncomeHandler() {
            @Override
            public void work(EngineModel m, RequestContext rc) throws Exception {
                // The engine finishes normally and only then does work throw, so its recorded
                // delete must not be applied.
                super.work(m, rc);
                throw new IllegalStateException("rule source down");
            }
        };
        try {
            handler.run(model);
            fail("a failed engine run must fail");
        } catch (IllegalStateException expected) {
            assertEquals("OLD", Store.find("tcvat_draft_income", new QFilter("org", "=", 100L)).get(0).getString("rule"));
        }
    }

    @Test
    public void aFailedSaveRollsBackTheDeletes() {
        IncomeHandler handler = new IncomeHandler() {
            @Override
            public void work(EngineModel m, RequestContext rc) throws Exception {
                super.work(m, rc);
                // A summary list holding null makes the later save throw. By then the deletes of
                // org 100 rows have been issued, and the test expects them to be undone: exactly
                // one row, still OLD.
                context.getSummaryDataMap().put("sum", Collections.singletonList(null));
            }
        };
        try {
            handler.run(model);
            fail("the save of a broken summary row must fail");
        } catch (RuntimeException expected) {
            List<DynamicObject> rows = Store.find("tcvat_draft_income", new QFilter("org", "=", 100L));
            assertEquals(1, rows.size());
            assertEquals("OLD", rows.get(0).getString("rule"));
        }
    }
}
