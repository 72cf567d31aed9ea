// Stand-in for the Kingdee platform's CRConditionCompiler: a compiled condition. The whole condition runs as one
// formula (FilterBuilder, FormulaEngine) over the source fields it reads; no grid QFilters are split off.
// No condition rows compile to the constant TRUE.
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

public class CRConditionCompiler {

    private final List<QFilter> gridQFilters = new ArrayList<>();

    private final IGetValueMode expressionExecuter;

    public CRConditionCompiler(CRCondition condition) {
        if (condition == null || condition.getFilterCondition() == null
                || condition.getFilterCondition().getFilterRow() == null
                || condition.getFilterCondition().getFilterRow().isEmpty()) {
            this.expressionExecuter = new GetConstValue(Boolean.TRUE);
        } else {
            this.expressionExecuter = new FormulaValue(
                    new FilterBuilder(null, condition.getFilterCondition()).buildFilterScript()[0]);
        }
    }

    CRConditionCompiler(IGetValueMode expressionExecuter) {
        this.expressionExecuter = expressionExecuter;
    }

    public List<QFilter> getGridQFilters() {
        return gridQFilters;
    }

    public IGetValueMode getExpressionExecuter() {
        return expressionExecuter;
    }

    public IGetValueMode getGridFilterExecuter() {
        return expressionExecuter;
    }

    /** A formula over source fields: each variable is read from the row through its property. */
    private static class FormulaValue implements IGetValueMode {

        private final String script;

        private final List<IVariableMode> vars = new ArrayList<>();

        FormulaValue(String script) {
            this.script = script;
            for (String var : FormulaEngine.extractVariables(script)) {
                vars.add(new SourceFieldVariable(var, var));
            }
        }

        @Override
        public List<IVariableMode> getVars() {
            return vars;
        }

        @Override
        public Object getValue(Map<String, DynamicProperty> fieldPropertys, DynamicObject row) {
            Map<String, Object> params = new HashMap<>();
            for (IVariableMode var : vars) {
                DynamicProperty property = fieldPropertys.get(var.getVar());
                params.put(var.getVar(), row.get(property == null ? var.getVar() : property.getName()));
            }
            return FormulaEngine.execExcelFormula(script, params);
        }
    }
}
