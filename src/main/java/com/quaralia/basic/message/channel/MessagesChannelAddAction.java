/*
 * Request-scoped controller for creating a message channel. pageLoad seeds a new channel bean with
 * defaults. add validates it against existing channels, fills in an implementation class and
 * missing values, inserts it with a fresh GUID and logs it. The remaining getters supply drop-down
 * options, including the field list for the chosen user table, built by reflecting the getters of
 * the matching user entity.
 */
package com.quaralia.basic.message.channel;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.annotation.scan.RemindChanneImpl;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindEnum;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息渠道新增
 * 
 */
@RestController("messageschanneladdaction")
@Scope("request")
@RightRelation(MessagesChannelListAction.class)
public class MessagesChannelAddAction extends BaseController {
	
	@Autowired
	private IMessagesChannelService messagesChannelService;
	
	private MessagesChannel dataBean = null;
	
	private List<SelectItem> selectModel;

	private List<SelectItem> selectUserTableModel;
	
	private List<SelectItem> selectFieldModel;
	
	private List<SelectItem> selectChannelImpl;
	
	@Override
	public void pageLoad() {
		// Defaults are table callback off, user table frameuser, user field EMPTY, the default
		// extended-config page and a concurrency of 8.
		dataBean=new MessagesChannel();
		dataBean.setIsEnableTableBack(0);
		dataBean.setInitUserTable("frameuser");
		dataBean.setInitUserField("EMPTY");
		dataBean.setExtendConfigPage("framemanager/messages/channel/channeldefaultconfig");
		dataBean.setConcurrency(8);
		
	}
	 /**
	  * The checks run in order and the first failure returns with a message and saves nothing: a
	  * duplicate channel ID, a duplicate name, then both an API URL and an implementation class
	  * being set.
	  */
	 public void add() {
	        //判断渠道编号是否存在
	        if(messagesChannelService.isExistChannelID(this.dataBean.getChannelID(), null)){
	        	 addCallbackParam("msg", "渠道编号已存在");
	        	 return;
	        }
	      //判断渠道名字是否存在
	        if(messagesChannelService.isExistChannelName(this.dataBean.getChannelName(), null)){
	       	 addCallbackParam("msg", "渠道名称已存在");
	       	 return;
	        }
	        
	        //检测渠道接口地址和渠道处理实现类
	        if(StringUtil.isNotBlank(dataBean.getChannelAPIUrl())&&StringUtil.isNotBlank(dataBean.getChannelImpClass()))
	        {
	        	addCallbackParam("msg", "渠道处理实现类和渠道发送接口地址不能同时设置，否则渠道发送接口地址无法使用。");
	       	 	return;
	        }
	        
	        
	        // The gateway channel ID always gets the gateway implementation class; this runs after
	        // the conflict check, so it applies even when an API URL is set.
	        if(MessagesRemindEnum.ChannelID.gateway.getValue().equals(dataBean.getChannelID())){
				dataBean.setChannelImpClass("com.quaralia.frame.service.message.remind.channel.service.RemindChannelGatewayService");
	        }
	        
            // The mobile channel ID gets the mobile implementation only when no API URL is given,
            // so a mobile channel with an API URL keeps whatever class it already had.
            if(MessagesRemindEnum.ChannelID.mobile.getValue().equals(dataBean.getChannelID())&&StringUtil.isBlank(dataBean.getChannelAPIUrl())){
                dataBean.setChannelImpClass("com.quaralia.frame.service.message.remind.channel.service.MessagesMobileImpl");
            }
	        
	        // A missing order number becomes 0.
	        if(this.dataBean.getOrderNumber()==null)
	        {
	        	this.dataBean.setOrderNumber(0);
	        }
	        // A missing callback flag becomes 1; a bean seeded by pageLoad already holds 0 here.
	        if(this.dataBean.getIsEnableTableBack()==null)
	        {
	   		 this.dataBean.setIsEnableTableBack(1);

	        }
	 
	     // A random UUID becomes the row GUID, and the bean is cleared after insert, so a later
	     // getDataBean call yields an empty channel.
	     this.dataBean.setRowGuid(UUID.randomUUID().toString());
	     messagesChannelService.insertChannel(this.dataBean);
	     insertSystemLog("增加", MessageLogCode.getInstance().getSubSystemType(), dataBean);
	     addCallbackParam("msg", "保存成功！");
	     addCallbackParam("success", "success");
	     this.dataBean=null;   
	    }
	 
	 public void addNew() {
	        // Replaces the bean with an empty one after add returns, including when add stopped on
	        // a validation message.
	        this.add();
	        this.dataBean = new MessagesChannel();
	    }
	
	public MessagesChannel getDataBean() {
		// Created on first access so bound fields always have an object to fill.
		if(dataBean==null)
        {
			dataBean=new MessagesChannel();

        }
		return dataBean;
	}

	public void setDataBean(MessagesChannel dataBean) {
		this.dataBean = dataBean;
	}

    /**
     * Options 0, 1 and 2 stand for unsupported, supported and conditionally supported.
     */
    public List<SelectItem> getSelectModel() {
        if (selectModel == null)
        {
            selectModel = new ArrayList<SelectItem>();
            selectModel.add(new SelectItem(0, "不支持"));
            selectModel.add(new SelectItem(1, "支持"));
            selectModel.add(new SelectItem(2, "有条件支持"));
        }
        return selectModel;
    }

    public List<SelectItem> getSelectUserTableModel() {
        if (selectUserTableModel == null)
        {
            selectUserTableModel = new ArrayList<SelectItem>();
            selectUserTableModel.add(new SelectItem("frameuser", "frameuser表"));
            selectUserTableModel.add(new SelectItem("frameuserextendinfo", "frameuserextendinfo表"));
        }
        return selectUserTableModel;
    }

    /**
     * Needs dataBean to be set, as pageLoad does. The list is built once: the EMPTY-only list is
     * replaced by the reflected getter names of FrameUser or FrameUserExtendInfo when the user
     * table matches that name ignoring case. Any other table leaves only EMPTY, and a later table
     * change in the same instance does not rebuild the list.
     */
    public List<SelectItem> getSelectFieldModel() {
        if (selectFieldModel == null)
        {
            selectFieldModel = new ArrayList<SelectItem>();
            selectFieldModel.add(new SelectItem("EMPTY", "EMPTY"));
            if(dataBean.getInitUserTable()!=null)
            {
                if("frameuser".equalsIgnoreCase(dataBean.getInitUserTable()))
                {
                    selectFieldModel=reflectMethodNamesByEntityName(FrameUser.class);
                }
                else if("frameuserextendinfo".equalsIgnoreCase(dataBean.getInitUserTable()))
                {
                    selectFieldModel=reflectMethodNamesByEntityName(FrameUserExtendInfo.class);
                }
            }
        }
        return selectFieldModel;
    }
    
    /**
     * Starts with a blank option, then adds one entry per class name SpringScan reports for the
     * RemindChanneImpl annotation, using the class name as both value and label.
     */
    public List<SelectItem> getSelectChannelImpl() {
        if (selectChannelImpl == null)
        {
            selectChannelImpl = new ArrayList<SelectItem>();
            selectChannelImpl.add(new SelectItem("", ""));
            List<String> cacheCls = SpringScan.getFitCls(RemindChanneImpl.class);
            if (cacheCls != null && !cacheCls.isEmpty())
            {
                for (String clString : cacheCls)
                {
                    String eValue = clString;
                    selectChannelImpl.add(new SelectItem(eValue, clString));
                }
            } 
        }
        return selectChannelImpl;
    }
    
    
    /**
     * Turns an entity's public getters into field options after a leading EMPTY entry. Only
     * methods declared on the class itself are seen, since getDeclaredMethods leaves out inherited
     * ones, and they come in whatever order reflection returns. Each name starting with get loses
     * that prefix and goes through StringUtil.toLowerCase; for example getUserGuid gives UserGuid
     * before lowering. realMethodList records names already added, so overloaded getters appear
     * once.
     */
    public List<SelectItem> reflectMethodNamesByEntityName(Class cls) {
        List<SelectItem> methodList = new ArrayList<>();
        Class objClass;
        objClass = cls;
        Method[] declaredMethods = objClass.getDeclaredMethods();
        List<String> realMethodList = new ArrayList<String>();
        methodList.add(new SelectItem("EMPTY", "EMPTY"));
        for (Method method : declaredMethods) {
            if(Modifier.isPublic(method.getModifiers()))
            {
              //判断是否为public类型，只有public类型才加入返回集合
                //同名方法只取一次
                if(!realMethodList.contains(method.getName()))
                {
                    //判断该方法是否为get开头
                    String methodName = method.getName();
                    if(methodName.startsWith("get"))
                    {
                        methodName = methodName.substring(3);
                        methodName = StringUtil.toLowerCase(methodName);
                        methodList.add(new SelectItem(methodName,methodName));
                        realMethodList.add(method.getName());
                    }
                }
            }
          
        }
        return methodList;
        
    }
    
}
