/*
 * Shows a tree of fields and returns the chosen node's id to the parent view. The tree comes from
 * an event class's field entries, or, when the custom parameter AiMappingEdit is set, from the
 * metadata of a serialized source or target bill. In that second case a page-cache flag
 * "isMapping" makes the returned value "id,name". Both the OK button and a double-click on a
 * non-parent node end in returnField, which returns the value and closes the form.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.util.GLUtil;

/**
 * Plugin for event field selector form.
 */
public class EventFieldSelectorPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /** the parameter key for eventclass */
    public static final String PARAM_EVENTCLASS = "eventclass";
    public static final String PARAM_SHOWENTRY = "showentry";

    private static final String SOURCEBILL = "sourcebill";
    private static final String TARGETBILL = "targetbill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are dispatched by key in click.
        this.addClickListeners("btnok", "btncancel");

        TreeView tree = this.getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        String aiMappingEdit = (String)param.getCustomParam("AiMappingEdit");
        TreeView tree = this.getControl("tv_fields");
        // Any non-blank AiMappingEdit selects the metadata tree; otherwise the event class tree is
        // used.
        if (StringUtils.isNotBlank(aiMappingEdit)) {
            tree.addNode(this.getRootAiMapping());
        } else {
            tree.addNode(this.getRoot());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            TreeView tree = this.getControl("tv_fields");
            // The check rejects a missing tree state, no focused node, or a focused parent node;
            // isParent is unboxed, so that attribute must be present on the focused node.
            if (tree.getTreeState() == null || tree.getTreeState().getFocusNodeId() == null
                || (Boolean)tree.getTreeState().getFocusNode().get("isParent")) {
                this.getView().showMessage(ResManager.loadKDString("请选择一个字段。", "EventFieldSelectorPlugin_0", "fi-ai-formplugin", new Object[0]));
                return;
            }

            // The focused node's id is the value returned.
            returnField(tree, tree.getTreeState().getFocusNodeId());
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }

    }

    /**
     * A double-click returns the clicked node's id, but the parent check is made on the focused
     * node.
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        TreeView tree = this.getControl("tv_fields");
        if (tree.getTreeState() == null || tree.getTreeState().getFocusNode() == null
            || (Boolean)tree.getTreeState().getFocusNode().get("isParent")) {
            return;
        }
        returnField(tree, String.valueOf(evt.getNodeId()));
    }

    /** Returns the field to the parent, for a mapping with its name after a comma, and closes. */
    private void returnField(TreeView tree, String nodeId) {
        // When the metadata tree was built, the focused node's text is appended: node "amount"
        // with text "Amount" returns "amount,Amount"; the flag is removed after one use.
        if ("true".equals(this.getPageCache().get("isMapping"))) {
            String name = (String)tree.getTreeState().getFocusNode().get("text");
            nodeId = nodeId + "," + name;
            this.getPageCache().remove("isMapping");
        }

        // The value is handed to the parent before the form closes.
        this.getView().returnDataToParent(nodeId);
        this.getView().close();
    }

    private TreeNode getRoot() {
        DynamicObject evtClass = this.getEventClass();
        TreeNode root = new TreeNode();
        // The root id is the event class number, and the root falls back to a default caption when
        // the class name is empty.
        root.setId(evtClass.getString("number"));
        if (!StringUtils.isEmpty(evtClass.getString("name"))) {
            root.setText(evtClass.getString("name"));
        } else {
            root.setText(ResManager.loadKDString("根节点", "EventFieldSelectorPlugin_1", "fi-ai-formplugin", new Object[0]));
        }

        root.setIsOpened(true);
        DynamicObjectCollection fields = evtClass.getDynamicObjectCollection("fieldentryentity");
        Iterator fieldIterator = fields.iterator();

        while(fieldIterator.hasNext()) {
            DynamicObject field = (DynamicObject)fieldIterator.next();
            TreeNode node = new TreeNode();
            node.setId(field.getString("fieldname"));
            node.setText(field.getString("fieldalias"));
            node.setParentid(root.getId());
            // entry fields are not offered as leaves
            if (field.getString("fieldtype") == null || !field.getString("fieldtype").equals("entry")) {
                node.setLeaf(true);
                root.addChild(node);
            }
        }

        return root;
    }

    private void addNode(IDataEntityProperty property, TreeNode node) {
        EntryProp entryProp = (EntryProp)property;
        // The children come from the item type of the entry, read through its
        // _collectionItemPropertyType field.
        DataEntityPropertyCollection entrycollection = entryProp._collectionItemPropertyType.getProperties();
        Iterator iteratorChild = entrycollection.iterator();

        while(iteratorChild.hasNext()) {
            IDataEntityProperty propertyChild = (IDataEntityProperty)iteratorChild.next();
            TreeNode nodeChild = new TreeNode();
            String idChild = propertyChild.getName();
            // Sub-entries are filled in first, so a child already holds its own children before
            // its id is set.
            if (propertyChild instanceof SubEntryProp) {
                this.addNode(propertyChild, nodeChild);
            }

            // A property named "id", or with "_id" anywhere in its name, is dropped together with
            // any children already built for it.
            if (!"id".equals(idChild) && !idChild.contains("_id")) {
                nodeChild.setId(idChild);
                if (propertyChild.getDisplayName() != null) {
                    nodeChild.setText(propertyChild.getDisplayName().getLocaleValue());
                }

                node.addChild(nodeChild);
            }
        }

    }

    private TreeNode getRootAiMapping() {
        FormShowParameter param = this.getView().getFormShowParameter();
        DynamicObject obj = null;
        // The AiMappingEdit value decides which custom parameter is deserialized; any other value
        // leaves obj null, so the message is shown and null is returned.
        if ("sourcebill".equals(param.getCustomParam("AiMappingEdit"))) {
            obj = (DynamicObject)GLUtil.fromSerializedString((String)param.getCustomParam("sourcebill"));
        } else if ("targetbill".equals(param.getCustomParam("AiMappingEdit"))) {
            obj = (DynamicObject)GLUtil.fromSerializedString((String)param.getCustomParam("targetbill"));
        }

        if (obj == null) {
            this.getView().showMessage(ResManager.loadKDString("表单不能为空。", "EventFieldSelectorPlugin_2", "fi-ai-formplugin", new Object[0]));
            return null;
        }
        TreeNode root = new TreeNode();
        // The bill's "id" is both the root id and the entity number used for the metadata lookup.
        root.setId(obj.getString("id"));
        root.setIsOpened(true);
        root.setText(obj.getString("name"));
        MainEntityType et = MetadataServiceHelper.getDataEntityType(obj.getString("id"));
        DataEntityPropertyCollection collection = et.getProperties();
        Iterator iterator = collection.iterator();
        while(iterator.hasNext()) {
            TreeNode node = new TreeNode();
            IDataEntityProperty property = (IDataEntityProperty)iterator.next();
            String id = property.getName();
            // Entry properties get their item fields as children through addNode.
            if (property instanceof EntryProp) {
                this.addNode(property, node);
            }
            if (!"id".equals(id) && !id.contains("_id")) {
                node.setId(id);
                if (property.getDisplayName() != null) {
                    node.setText(property.getDisplayName().getLocaleValue());
                }
                root.addChild(node);
            }
        }
        // The flag set here tells returnField to append the node text.
        this.getPageCache().put("isMapping", "true");
        return root;
    }

    private DynamicObject getEventClass() {
        DynamicObject evtClass = null;
        FormShowParameter param = this.getView().getFormShowParameter();
        Object eventClassPk = param.getCustomParam("eventclass");
        // Without an eventclass parameter, the parent view's current data entity is used as the
        // event class; otherwise the parameter is parsed as a long key, which throws on
        // non-numeric text, and loaded from the cache.
        if (eventClassPk == null) {
            evtClass = this.getView().getParentView().getModel().getDataEntity(true);
        } else {
            evtClass = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(eventClassPk.toString()), "ai_eventclass");
        }

        return evtClass;
    }


}
