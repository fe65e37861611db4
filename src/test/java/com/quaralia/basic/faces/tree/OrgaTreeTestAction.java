/*
 * Test controllers that build trees the way real pages do. The main page chooses a lazy tree data
 * source from the handler request parameter and returns it as the tree model. Two nested pages
 * extend the rights setting models and preselect fixed values in pageLoad. The tests for these
 * pages post to their bean names.
 */
package com.quaralia.basic.faces.tree;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.communication.addressbook.AddressTreeHandler9;
import com.quaralia.basic.controller.communication.groupmanagement.FilterUserTreeHandler9;
import com.quaralia.basic.controller.communication.groupmanagement.GroupTreeHandler9;
import com.quaralia.basic.controller.orga.user.OuUserTree;
import com.quaralia.basic.controller.role.JobRoleTreeHandler9;
import com.quaralia.basic.util.RightSetModel9;
import com.quaralia.basic.util.SubRightSetModel9;
import com.quaralia.core.dto.model.TreeModel;

import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用页面：像使用它们的页面（流程选人树、委托、权限设置页）那样，按参数 handler 用树数据源构造懒加载树
 */
@RestController("orgatreetestaction")
@Scope("request")
public class OrgaTreeTestAction extends BaseController
{
    @Override
    public void pageLoad()
    {
    }

    /**
     * handler must be present, because the switch on a null string throws. Any value not listed
     * must parse as an int, which is then passed to EpointTreeHandler9. appGuid is read once and
     * used only by the address, group and filter sources.
     */
    public TreeModel getTreeData()
    {
        String handler = getRequestParameter("handler");
        String app = getRequestParameter("appGuid");
        LazyTreeModal9 model;
        switch (handler) {
            case "address":
                model = new LazyTreeModal9(new AddressTreeHandler9(app));
                break;
            case "jobrole":
                model = new LazyTreeModal9(new JobRoleTreeHandler9());
                break;
            case "group":
                model = new LazyTreeModal9(new GroupTreeHandler9(app));
                break;
            case "filter":
                model = new LazyTreeModal9(new FilterUserTreeHandler9(3, app, true));
                break;
            case "tenant":
                model = new LazyTreeModal9(new EpointTenantTreeHandler());
                break;
            case "ouuser":
                // The ouuser case returns its own tree model directly, so the root name set below
                // does not apply to it.
                return new OuUserTree(getRequestParameter("ouGuid"), "user-zhangsan", false, "", true)
                        .getTreeModel(isPostback());
            default:
                model = new LazyTreeModal9(new EpointTreeHandler9(Integer.parseInt(handler)));
        }
        // Every LazyTreeModal9 built above gets the same root name "根".
        model.setRootName("根");
        return model;
    }

    /** 权限设置页：角色面板与人员、部门、职位人员、应用树，预选张三、管理部、admin 角色 */
    @RestController("orgarightsettestaction")
    @Scope("request")
    public static class RightSet extends RightSetModel9
    {
        /**
         * Shows the job-and-user tree, then initialises with role-admin, user-zhangsan, ou-admin
         * and app-demo preselected. The base organisation comes from the baseOuGuid request
         * parameter.
         */
        @Override
        public void pageLoad()
        {
            setOuJobUserVisible(true);
            init(Arrays.asList("role-admin"), "user-zhangsan", "ou-admin", getRequestParameter("baseOuGuid"),
                    "user-zhangsan", "app-demo", false);
        }
    }

    /** 子管理员的权限设置页（限于本机构） */
    @RestController("orgasubrightsettestaction")
    @Scope("request")
    public static class SubRightSet extends SubRightSetModel9
    {
        /**
         * Initialises the sub-admin page with the same role, user and organisation preselected,
         * scoped by "ouadmin".
         */
        @Override
        public void pageLoad()
        {
            init(Arrays.asList("role-admin"), "user-zhangsan", "ou-admin", "ouadmin", null, false);
        }
    }
}
