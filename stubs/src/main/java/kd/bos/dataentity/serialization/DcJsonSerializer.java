// Stand-in for the Kingdee platform's DcJsonSerializer: makes an object of the binder's (first) class from a map
// of its property values: each key K goes to the object's setter setK, the value converted to the setter's type
// (a text to a LocaleString; other values through fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;
import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {

    private final ListDcxmlBinder binder;

    private boolean localeValueFull;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public Object deserializeFromMap(Map<String, Object> values, Object target) {
        try {
            Object obj = target;
            for (IDataEntityType type : binder.getDataEntityTypes()) {
                if (obj == null && type instanceof DataEntityType) {
                    obj = ((DataEntityType) type).getObjectClass().getDeclaredConstructor().newInstance();
                }
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                for (Method method : obj.getClass().getMethods()) {
                    if (method.getName().equalsIgnoreCase("set" + e.getKey()) && method.getParameterCount() == 1) {
                        Class<?> type = method.getParameterTypes()[0];
                        Object value = e.getValue();
                        if (type == LocaleString.class && value instanceof String) {
                            value = new LocaleString((String) value);
                        } else {
                            value = TypeUtils.cast(value, method.getGenericParameterTypes()[0],
                                    ParserConfig.getGlobalInstance());
                        }
                        method.invoke(obj, value);
                    }
                }
            }
            return obj;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public DcJsonSerializer(List<IDataEntityType> dataEntityTypes) {
        this(new ListDcxmlBinder(false, dataEntityTypes));
    }
}
