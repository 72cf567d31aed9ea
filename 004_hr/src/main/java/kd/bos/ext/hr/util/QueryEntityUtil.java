/*
 * Turns query-entity metadata into field lists and a designer field tree. getFieldNames rewrites
 * each select-field alias whose first segment names a join entity so that it uses the join's
 * foreign-key property instead. buildBillTreeNodes uses that list to choose which fields of the
 * main type, and of each referenced basedata type, become tree nodes. It recurses through
 * buildBDFldRefPropNodes, which calls buildFldTreeNode and isMatchType for each field.
 * getDisplayFieldNames and getDisplayFieldNames4Designer build a sorted alias/display-name list
 * through handerFieldNames and keep it as JSON in the app cache, so later calls return that copy
 * while it is non-empty.
 */
package kd.bos.ext.hr.util;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.util.CollectionUtils;

public class QueryEntityUtil {

    /**
     * Resource app name used by ResManager to load the localized label of the head node.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Shared by both display-field methods, which read and write JSON strings under the same key,
     * "displayFieldNames_" plus the entity id.
     */
    private static final IAppCache iAppCache = AppCache.get("bos-ext-hr");

    /**
     * 获取数据定义中返回列字段（此字段包含扩展实体、属性字段等别名字段，因不存在主实体，所以不需要添加主实体别名字段，如：接单员.name、接单员.id等）
     *
     * @param baseEntityId
     * @return
     */
    public static List<String> getFieldNames(String baseEntityId) {
    	// The cast requires the id to resolve to a query entity type; passing false keeps ".id"
    	// entries out of the result.
    	QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(baseEntityId);
    	return getFieldNames(queryEntityType, false);
    }
    
    public static List<String> getFieldNames(QueryEntityType queryEntityType, boolean isShowId) {
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        // Keyed by join entity name; if two joins share a name, the merge function keeps the later
        // one.
        Map<String, JoinEntity> joinEntityMap = joinEntitys.stream().collect(Collectors.toMap(JoinEntity::getEntityName, Function.identity(), (x, y) -> y));
        List<String> fieldNames = Lists.newArrayListWithExpectedSize(queryEntityType.getSelectFields().size());
        for (QuerySelectField querySelectField : queryEntityType.getSelectFields()) {
        	// Splits at the first dot only, so "customer.group.name" becomes ["customer",
        	// "group.name"].
        	String[] aliass = querySelectField.getAlias().split("\\.", 2);
        	// Example: alias "bd_customer.name" with a join whose entity name is "bd_customer" and
        	// FK property "customer" yields "customer.name", preceded by "customer.id" when
        	// isShowId; the join's other fields add nothing beyond that id.
        	JoinEntity joinEntity = joinEntityMap.get(aliass[0]);
        	//是否是扩展实体字段
        	if (null != joinEntity) {
        		//显示内码时添加关联字段的id
        		if(isShowId && !fieldNames.contains(joinEntity.getFKProperty() + ".id")) {
        			// The contains check adds the FK id once per join, however many of its fields
        			// are selected, and always before that join's name/number entry.
        			fieldNames.add(joinEntity.getFKProperty() + ".id");
        		}
        		//是否是name、number字段
        		if("name".equalsIgnoreCase(aliass[1]) || "number".equalsIgnoreCase(aliass[1])) {
	        		//将扩展实体别名替换为关联字段名
	        		fieldNames.add(querySelectField.getAlias().replaceFirst(aliass[0], joinEntity.getFKProperty()));
        		}
        	}else {
        		// Aliases whose first segment names no join are kept verbatim.
        		fieldNames.add(querySelectField.getAlias());
        	}
        }
        return fieldNames;
    }
    
    public static List<QuerySelectField> getDisplayFieldNames(String baseEntityId) {
    	
    	String cache = iAppCache.get("displayFieldNames_" + baseEntityId, String.class);
    	// Only a non-empty cached list short-circuits; a missing entry, an empty string or an
    	// empty list falls through to a rebuild.
    	if(StringUtils.isNotEmpty(cache)) {
    		List<QuerySelectField> displayFieldNamesCache = SerializationUtils.fromJsonStringToList(cache, QuerySelectField.class);
    		if(CollectionUtils.isNotEmpty(displayFieldNamesCache)) {
    			return displayFieldNamesCache;
    		}
    	}
    	
    	// Reads the runtime entity type; the cast requires a query entity.
    	QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(baseEntityId);
        List<QuerySelectField> fieldNames = Lists.newArrayListWithExpectedSize(queryEntityType.getSelectFields().size());
        Map<String, JoinEntity> joinEntityMap = queryEntityType.getJoinEntitys()
                .stream()
                .collect(Collectors.toMap(JoinEntity::getEntityName, Function.identity(), (x, y) -> y));
        
        // The query's own entity name is passed so handerFieldNames can look up FK properties on
        // it.
        handerFieldNames(queryEntityType.getSelectFields(), fieldNames, joinEntityMap, queryEntityType.getEntityName());
        // Sorting by alias gives a stable order, so a rebuilt list and a cached one come back in
        // the same order.
        fieldNames.sort(Comparator.comparing(QuerySelectField::getAlias));
        iAppCache.put("displayFieldNames_" + baseEntityId, SerializationUtils.toJsonString(fieldNames));
        return fieldNames;
    }
    
    public static List<QuerySelectField> getDisplayFieldNames4Designer(String baseEntityId) {
    	
    	String cache = iAppCache.get("displayFieldNames_" + baseEntityId, String.class);
    	if(StringUtils.isNotEmpty(cache)) {
    		List<QuerySelectField> displayFieldNamesCache = SerializationUtils.fromJsonStringToList(cache, QuerySelectField.class);
    		if(CollectionUtils.isNotEmpty(displayFieldNamesCache)) {
    			return displayFieldNamesCache;
    		}
    	}
    	
    	// Reads runtime metadata instead of the entity type cache and takes the first item as the
    	// query entity.
    	EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(baseEntityId, MetaCategory.Entity);
    	QueryEntity queryEntity = (QueryEntity)entityMetadata.getItems().get(0);
        List<QuerySelectField> fieldNames = Lists.newArrayListWithExpectedSize(queryEntity.getSelectFields().size());
        Map<String, JoinEntity> joinEntityMap = queryEntity.getJoinEntitys()
                .stream()
                .collect(Collectors.toMap(JoinEntity::getEntityName, Function.identity(), (x, y) -> y));
        
        handerFieldNames(queryEntity.getSelectFields(), fieldNames, joinEntityMap, queryEntity.getEntityName());
        fieldNames.sort(Comparator.comparing(QuerySelectField::getAlias));
        iAppCache.put("displayFieldNames_" + baseEntityId, SerializationUtils.toJsonString(fieldNames));
        return fieldNames;
    }
    
    /**
     * Fills fieldNames with renamed copies; only top-level name/number fields and name/number
     * fields of join entities survive, and every other select field is dropped.
     */
    private static void handerFieldNames(List<QuerySelectField> selectFields, List<QuerySelectField> fieldNames, Map<String, JoinEntity> joinEntityMap, String entityName) {
    	for (QuerySelectField querySelectField : selectFields) {
    		String alias = querySelectField.getAlias();
    		// A bare "name" or "number" alias is copied with just its alias and display name.
    		if("name".equalsIgnoreCase(alias) || "number".equalsIgnoreCase(alias)) {
    			QuerySelectField field = new QuerySelectField();
    			field.setAlias(querySelectField.getAlias());
    			field.setDisplayName(querySelectField.getDisplayName());
    			fieldNames.add(field);
        		continue;
    		}
    		String[] aliass = querySelectField.getAlias().split("\\.", 2);
        	JoinEntity joinEntity = joinEntityMap.get(aliass[0]);
        	//是否是扩展实体字段,映射关联字段名称回到数据定义字段名称下
    		//是否是name、number字段
    		if(null != joinEntity && ("name".equalsIgnoreCase(aliass[1]) || "number".equalsIgnoreCase(aliass[1]))) {
        		// The FK property is looked up on the query's entity type; if the query has no
        		// such property, the field is skipped below.
        		DynamicProperty dynamicProperty = EntityMetadataCache.getDataEntityType(entityName).getProperty(joinEntity.getFKProperty());
        		
        		//数据定义中不存在该关联字段则跳过
        		if(dynamicProperty == null){
        			continue;
        		}
        		// Falls back to the property name when it has no display name.
        		String displayName = null == dynamicProperty.getDisplayName() ? dynamicProperty.getName() : dynamicProperty.getDisplayName().getLocaleValue();
        		//映射关联字段名称回到数据定义字段名称下
        		QuerySelectField field = new QuerySelectField();
    			// Literal (quoted) replacement of the first occurrence only, so regex characters
    			// in either name are matched and inserted as plain text.
    			field.setAlias(querySelectField.getAlias().replaceFirst(Pattern.quote(aliass[0]), Matcher.quoteReplacement(joinEntity.getFKProperty())));
    			// Example: display name "Customer.Number" with join display name "Customer" and FK
    			// property display name "Buyer" becomes "Buyer.Number".
    			field.setDisplayName(querySelectField.getDisplayName().replaceFirst(Pattern.quote(joinEntity.getDisplayName()), Matcher.quoteReplacement(displayName)));
        		fieldNames.add(field);
        	}
    	}
    }
    
    /**
     * 获取单据模型
     * @return
     */
    public static TreeNode buildBillTreeNodes(EntityMetadata entityMetadata, boolean isShowId, String arg) {
    	// The third argument is not used.
    	return buildBillTreeNodes(entityMetadata, isShowId);
    }
  
    /**
     * 获取单据模型
     * @return
     */
    public static TreeNode buildBillTreeNodes(EntityMetadata entityMetadata, boolean isShowId) {
    	// The root entity must be a QueryEntity, or the cast fails.
    	QueryEntity queryEntity = (QueryEntity)entityMetadata.getRootEntity();
        List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation(queryEntity);
        //取主实体
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntity.getKey());
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType, queryEntityList);
        // Asks the tree parameter to include the primary-key field.
        parameter.setIncludePKField(true);
        return buildBillTreeNodes(parameter, isShowId);
    }

    private static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId) {
    	QueryEntityType queryEntityType = (QueryEntityType)parameter.getMainType();
        // With isShowId, the list also holds each join's FK ".id" entry.
        List<String> fieldNames = getFieldNames(queryEntityType, isShowId);
        //第1个节点：基本信息
        TreeNode billNode = new TreeNode("", queryEntityType.getName(), queryEntityType.getDisplayName().toString());
        billNode.setIsOpened(true);
        // 第二个节点：单据头字段
        TreeNode entityNode = new TreeNode(queryEntityType.getName(), "_headNode_", ResManager.loadKDString("单据头",
                "QueryEntityParseHelper_0", BOS_DESIGNER_PLUGIN));
        entityNode.setIsOpened(false);
        //内码id
        if(isShowId) {
        	// Id node is added first so it sits above the field nodes.
        	TreeNode idNode = new TreeNode(queryEntityType.getName(), "id", "内码(id)");
            entityNode.addChild(idNode);
        }
        
        //第三个节点：字段节点
        List<TreeNode> refNodes = buildBDFldRefPropNodes(queryEntityType, isShowId, null, null, billNode, null, parameter.isDynamicText(),fieldNames);
        entityNode.addChildren(refNodes);
        billNode.addChild(entityNode);
        return billNode;
    }

    /**
     *
     * @param bdType 字段实体，可以是单据类型或基础资料类型
     * @param bdFldNode
     * @param prefix 字段前缀
     * @return
     */
    private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, boolean isShowId, IDataEntityProperty matchedProperty, Class<?> matchedClassType,
                                                         TreeNode bdFldNode, String prefix, boolean isDynamicText, List fieldNames) {
        List<TreeNode> refNodes = Lists.newArrayListWithExpectedSize(16);
        // 得到所有属性，包括引用属性（基本资料）
        for (IDataEntityProperty property : bdType.getFields().values())
        {
            // 不在返回列中的字段隐藏
            if(bdType instanceof QueryEntityType) {
            	//基础资料类型，包含name、number字段则保留，否则跳过，非基础资料类型，存在于字段中则保留，否则跳过
            	if(property instanceof BasedataProp){
            		// A basedata field is kept if it is selected itself or through its name or
            		// number, e.g. "customer.name" keeps field "customer".
            		if(!fieldNames.contains(property.getName()) && !fieldNames.contains(property.getName() + ".name") && !fieldNames.contains(property.getName() + ".number")) {
                		continue;
                	}
            	}else if(!fieldNames.contains(property.getName())){
            		continue;
            	}
            }else if (!fieldNames.contains(prefix + "." + property.getName())) {
            	// Inside a referenced basedata type, a field is kept only when the full path is
            	// selected: with prefix "customer", field "name" needs "customer.name".
            	continue;
            }
        	
            // Only field handles that are not system fields get nodes.
            if (!(property instanceof IFieldHandle) || ((IFieldHandle)property).isSysField()){
                continue;
            }

            if (StringUtils.isBlank(property.getAlias())){
                continue;
            }

            // 分录和多选基础资料隐藏
            if (property instanceof EntryProp || property instanceof MulBasedataProp){
                // Entry and multi-select basedata fields get no node.
                continue;
            }

            TreeNode fldNode = buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
            if (property instanceof BasedataProp){
                // "基本资料类型不需要判断类型参数"
                if (fldNode == null) {
                    // Basedata fields are retried without match criteria, so a type mismatch never
                    // drops them.
                    fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
                }

                BasedataProp bdProp = (BasedataProp) property;
                MainEntityType bdType2 = (MainEntityType)bdProp.getComplexType();
                if (bdType2 == null){
                    // Without a complex type there is nothing to expand, so the field gets no
                    // node.
                    continue;
                }

                // Builds the dotted path for the nested level, e.g. "order" then "customer" gives
                // "order.customer".
                String prefix2 = StringUtils.isBlank(prefix) ? property.getName() : prefix + "." + property.getName();
                
                //内码id节点在添加引用属性的字段之前
                if(isShowId) {
                	// Id child is added before the recursive children so it appears first under
                	// the basedata node.
                	TreeNode idNode = new TreeNode(bdProp.getName(), bdProp.getName() + ".id",
                        bdProp.getDisplayName().getLocaleValue()+ ".内码(id)");
                    fldNode.addChild(idNode);
                }
                
                // Recurses into the referenced type with the extended prefix; the same fieldNames
                // list filters every level.
                List<TreeNode> refNodes2 = buildBDFldRefPropNodes(bdType2, isShowId, matchedProperty, matchedClassType, fldNode, prefix2, isDynamicText, fieldNames);
                if (refNodes2.size() > 0){
                    fldNode.addChildren(refNodes2);
                }
                // The basedata node is added even when no nested field passed the filters.
                refNodes.add(fldNode);
            }
            else{
                if (fldNode != null){
                    refNodes.add(fldNode);
                }
            }
        }
        
        return refNodes;
    }

    /**
     * 创建字段节点
     * @param fldProperty
     * @param parentNode
     * @return
     */
    private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType,
    		TreeNode parentNode, String prefix, boolean isDynamicText){
        TreeNode fldNode = null;
        boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
        DynamicProperty prop = (DynamicProperty)fldProperty;
        
        // A null result means the field failed isMatchType.
        if (isMatch && prop != null) {
        	//拼上全路径
        	String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
            //动态文本模式下节点id用花括号包裹
            String fldNodeId = fullPropName;
            if(isDynamicText){
        		// Dynamic-text mode wraps the id in braces, e.g. "{customer.name}".
        		fldNodeId = "{" + fullPropName + "}";
        	}
            
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            // A dot in the id means a nested field; its text gets the parent's text up to the
            // first "(" as a prefix, so parent text must contain "(" (nodes built here always do).
            // Example: parent "Customer(customer)" and field "Name" give "Customer.Name(name)";
            // top level gives "Name(name)".
            if(fldNodeId.contains(".")) {
            	//拼接表名称去掉后缀
        		String parentNodeText = parentNode.getText();
        		String parentNodeName = parentNodeText.substring(0, parentNodeText.indexOf("("));
        		fldNodeName = parentNodeName + "." + fldNodeName + "(" + prop.getName() + ")";
        	}else {
        		fldNodeName = fldNodeName + "(" + prop.getName() + ")";
        	}
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    /**
     * Returns true unless a given criterion fails; with both arguments null it always returns
     * true.
     */
    private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType) {
        boolean isMatch = true;
        if (matchedClassType != null){
            // 子类也可以
            if (!matchedClassType.isInstance(fldProperty)){
                isMatch = false;
            }
        }
        if (matchedProperty != null){
            if (matchedProperty instanceof BasedataProp){
                // A basedata criterion matches by shared master via isFromSampleMaster instead of
                // by class.
                if (!((BasedataProp) matchedProperty).isFromSampleMaster(fldProperty)){
                    isMatch = false;
                }
            }
            else if (!matchedProperty.getClass().isInstance(fldProperty)){
                // Other properties match when the field is an instance of the criterion's runtime
                // class.
                isMatch = false;
            }
        }

        return isMatch;
    }
    
    /**
     * Returns a one-element list holding the main entity node; joins become its children.
     */
    private static List<QueryEntityTreeNode> getQueryEntityConditionRelation(QueryEntity queryEntity){
        QueryEntityTreeNode mainEntityNode = new QueryEntityTreeNode();
        mainEntityNode.setEntityAlias(queryEntity.getEntityAlias());
        mainEntityNode.setEntityNumber(queryEntity.getEntityName());
        List<QueryEntityTreeNode> list = Lists.newArrayListWithExpectedSize(16);
        list.add(mainEntityNode);

        List<JoinEntity> joinEntityList = queryEntity.getJoinEntitys();
        // Every join is attached directly under the main node, without nesting joins under each
        // other.
        for (JoinEntity joinEntity : joinEntityList){
            addChildQueryEntityToParentQuery(joinEntity, mainEntityNode);
        }

        return list;
    }

    private static void addChildQueryEntityToParentQuery(JoinEntity joinEntity, QueryEntityTreeNode parentNode){
        QueryEntityTreeNode childNode = new QueryEntityTreeNode();
        childNode.setEntityAlias(joinEntity.getAlias());
        childNode.setEntityNumber(joinEntity.getEntityName());
        childNode.setParent(parentNode);

        // The child list is created on first use.
        if (parentNode.getChildList() == null){
            List<QueryEntityTreeNode> childList = Lists.newArrayListWithExpectedSize(16);
            parentNode.setChildList(childList);
        }
        parentNode.getChildList().add(childNode);
    }
}
