/*
 * Builds one catalogue of security-defense log codes, E100001 to E100032. Each code is paired with
 * a Chinese message template and a Chinese hint for resolving the block. The constructor hands
 * every triple to the inherited addLogMap. Callers normally reach the catalogue through
 * getInstance. The two overrides supply the flag name and subsystem label that the base class can
 * use to identify this catalogue.
 */
package com.quaralia.basic.controller;

import com.quaralia.core.utils.log.AbstractLogCodeUtil;

public class SecurityDefenseLogCode extends AbstractLogCodeUtil
{
    /**
     * Nested holder so that INSTANCE is built only when getInstance first touches this class, with
     * the JVM's class-initialization lock making that construction happen once.
     */
    private static class ClassHolder
    {
        private final static SecurityDefenseLogCode INSTANCE = new SecurityDefenseLogCode();
    }

    /**
     * Returns the holder's shared instance; the public constructor still lets callers build
     * separate instances, each of which reruns every addLogMap call.
     */
    public static SecurityDefenseLogCode getInstance() {
        return ClassHolder.INSTANCE;
    }

    /**
     * All registrations happen here, in source order, so an instance is complete as soon as
     * construction returns. Each call takes a code, a message template and a hint. Placeholders
     * [_REG1_] to [_REG6_] mark numbered slots, and how they are filled is left to the base class.
     */
    public SecurityDefenseLogCode() {
        // One slot: the name of a method that the front end is not allowed to call directly.
        addLogMap("E100001", "方法：[_REG1_]禁止被前端直接调用，请确认相关操作的合法性！",
                "父类com.epoint.basic.controller.BaseController中，该方法前端已禁用，请检查子类是否重写该方法，若未重写，请重写该方法。");
        // Two slots: the current user and the identifier of the attachment the user may not
        // download.
        addLogMap("E100002", "当前用户[_REG1_]没有权限下载附件标识为[_REG2_]的附件，请确认相关操作的合法性！",
                "关于附件配置下载权限相关内容，请前往技术门户-框架研究中心-F9安全框架-安全架构-操作指南-附件-附件下载权限配置，文档链接：https://docs.vendor.example/onlinedoc/rest/d/NBzaee");
        // E100003 to E100005 cover upload checks on file count, file type and file size. They
        // share one hint about refreshing the validation cache after changing the upload control's
        // limits.
        addLogMap("E100003", "上传文件个数[_REG1_]错误！可选择文件个数[_REG2_]，请先删除无效附件",
                "在开启了安全防御的情况下 如果直接修改页面上的上传控件的fileNumLimit, limitType, fileSingleSizeLimit属性值后而没有重启的话，上传时也有可能被无拦截，请管理员前往 后台管理-安全配置管理-安全配置的通用安全类上找到 刷新校验缓存并点击。具体拦截原理请前往技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-附件-附件数量和类型，文档链接：https://docs.vendor.example/onlinedoc/rest/d/3YjABj");
        addLogMap("E100004", "选择的文件[_REG1_]类型[_REG2_]错误！可选择的文件类型为:[_REG3_]",
                "在开启了安全防御的情况下 如果直接修改页面上的上传控件的fileNumLimit, limitType, fileSingleSizeLimit属性值后而没有重启的话，上传时也有可能被无拦截，请管理员前往 后台管理-安全配置管理-安全配置的通用安全类上找到 刷新校验缓存并点击。具体拦截原理请前往技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-附件-附件数量和类型，文档链接：https://docs.vendor.example/onlinedoc/rest/d/3YjABj");
        addLogMap("E100005", "选择的文件[_REG1_]大小[_REG2_]KB错误！可选择文件大小为:[_REG3_]KB",
                "在开启了安全防御的情况下 如果直接修改页面上的上传控件的fileNumLimit, limitType, fileSingleSizeLimit属性值后而没有重启的话，上传时也有可能被无拦截，请管理员前往 后台管理-安全配置管理-安全配置的通用安全类上找到 刷新校验缓存并点击。具体拦截原理请前往技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-附件-附件数量和类型，文档链接：https://docs.vendor.example/onlinedoc/rest/d/3YjABj");
        // E100006 to E100009 concern bind values parsed from a page for an action. These are a
        // missing bind set, an unknown bind property, a missing combobox bind set and a value
        // outside the allowed data source.
        addLogMap("E100006",
                "action名：[_REG1_]对应的页面,未能正确解析到bind集合，请检查页面上initPage填的action名称！",
                "出现误拦截时 请前往技术门户-框架研究中心-F9安全框架-安全架构-开发指南-页面解析-页面解析范围，文档链接： https://docs.vendor.example/onlinedoc/rest/d/yqYfiu");
        addLogMap("E100007",
                "action为====[_REG1_],ID为===[_REG2_]的控件bind属性===[_REG3_]在页面中没有查找到,当前页面允许的bind集合：[_REG4_]！",
                "出现误拦截时 请前往技术门户-框架研究中心-F9安全框架-安全架构-开发指南-页面解析-页面解析范围,文档链接： https://docs.vendor.example/onlinedoc/rest/d/yqYfiu");
        addLogMap("E100008",
                "action名：[_REG1_]对应的页面,未解析到 combobox 中 allowinpout=true的 bind集合！",
                "正常操作页面如果弹出拦截，请分析值不在范围内的原因，如果确实有不在范围内的场景，请个性化处理，请前往技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-篡改防御-控件数据源防篡改，文档链接：https://docs.vendor.example/onlinedoc/rest/d/UvEv22");
        addLogMap("E100009",
                "action为====[_REG1_],ID为===[_REG2_]的控件,前端传回的绑定值：[_REG3_],不在允许的数据源范围内：[_REG4_]",
                "正常操作页面如果弹出拦截，请分析值不在范围内的原因，如果确实有不在范围内的场景，请个性化处理，请前往技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-篡改防御-控件数据源防篡改，文档链接：https://docs.vendor.example/onlinedoc/rest/d/UvEv22");

        // This message also embeds its own bracketed error number beside the E100010 key. A lookup
        // by key does not see that inner number.
        addLogMap("E100010",
                "安全提示：错误编号【ESE1001001】【敏感字符】控件id:[_REG1_]对应的控件值:[_REG2_]中存在敏感字符[_REG3_]",
                "确认是否要添加被拦截的自定义敏感字符。具体操作见安全模块操作手册https://docs.vendor.example/onlinedoc/rest/d/6j6ZVj");
        // E100011 to E100013 cover blocked request methods when the RequestSupport annotation is
        // missing, lacks a RequestType, or names a type other than GET.
        addLogMap("E100011",
                "当前方法获取到注解RequestSupport,但是没有设置RequestType,导致请求被拦截，因为安全规约默认仅允许使用POST进行访问",
                "此拦截能力通过framesettingsafe页面开启，默认仅允许POST请求方式。针对图片下载类的GET请求需求，需要在方法上面添加相应注解： @RequestSupport(type = {RequestType.GET })，文档地址：技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-请求方法-请求类型防御，文档链接：https://docs.vendor.example/onlinedoc/rest/d/zuQfQv");
        addLogMap("E100012",
                "当前方法获取到注解RequestSupport,但是设置RequestType:[_REG1_]不是RequestType.GET,导致请求被拦截，因为安全规约默认仅允许使用POST进行访问",
                "此拦截能力通过framesettingsafe页面开启，默认仅允许POST请求方式。针对图片下载类的GET请求需求，需要在方法上面添加相应注解： @RequestSupport(type = {RequestType.GET }),文档地址：技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-请求方法-请求类型防御，文档链接：https://docs.vendor.example/onlinedoc/rest/d/zuQfQv");
        addLogMap("E100013",
                "当前方法没有获取到注解RequestSupport,导致请求被拦截，因为安全规约默认仅允许使用POST进行访问",
                "此拦截能力通过framesettingsafe页面开启，默认仅允许POST请求方式。针对图片下载类的GET请求需求，需要在方法上面添加相应注解： @RequestSupport(type = {RequestType.GET }),文档地址：技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-请求方法-请求类型防御，文档链接：https://docs.vendor.example/onlinedoc/rest/d/zuQfQv");

        // E100014 and E100015 take a phone number and an IP address first. Their third slot
        // differs: a wait time in seconds for E100014, and a count limit with a period in seconds
        // for E100015.
        addLogMap("E100014",
                "当前请求中检测到存在对系统频繁操作后被限制的对象为===用户手机号码:[_REG1_], IP地址：[_REG2_].请您等待[_REG3_]秒后重新尝试当前的系统操作、 或者联系系统管理员手动解除该对象的限制!",
                "等待时间重新尝试操作，如确定不再需要拦截联系管理员进行去除,有关限频配置指南地址：技术门户-框架研究中心-F9安全框架-安全架构-操作指南-限频-限频操作说明,文档地址：https://docs.vendor.example/onlinedoc/rest/d/ZBzQbe");
        addLogMap("E100015",
                "当前请求中检测到存在对系统频繁操作后被限制的对象为===用户手机号码: [_REG1_], IP地址：[_REG2_].您的当前系统操作频率已超过上限值:[_REG3_]次/[_REG4_]秒、 或者联系系统管理员手动解除该对象的限制!",
                "等待时间重新尝试操作，如确定不再需要拦截联系管理员进行去除,有关限频配置指南地址：技术门户-框架研究中心-F9安全框架-安全架构-操作指南-限频-限频操作说明,文档地址：https://docs.vendor.example/onlinedoc/rest/d/ZBzQbe");
        // E100016 and E100017 report tampering with read-only items, using up to six slots.
        addLogMap("E100016", "只读项篡改攻击，提交页面数据为空，已进行拦截！用户：[_REG1_]，页面地址：[_REG2_]，当前请求：[_REG3_]",
                "文档地址：https://docs.vendor.example/onlinedoc/rest/d/BNFbUn");
        addLogMap("E100017",
                "警告只读项[_REG1_]的原值 [_REG2_]被篡改为[_REG3_]，已进行拦截！用户：[_REG4_]，页面地址：[_REG5_]，当前请求：[_REG6_]",
                "文档地址：https://docs.vendor.example/onlinedoc/rest/d/BNFbUn");
        addLogMap("E100018", "[_REG1_]中没有获取到填写值的RestController注解", "请确认action编写是否符合规范！");
        // The message is only a placeholder, so the caller supplies the whole text; E100020 and
        // E100032 follow the same pattern.
        addLogMap("E100019", "[_REG1_]", "文档地址：https://docs.vendor.example/onlinedoc/rest/d/veU3ae");
        addLogMap("E100020", "[_REG1_]",
                "Action权限校验文档可参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-越权—访问权限-Action权限。文档地址：https://docs.vendor.example/onlinedoc/rest/d/UVzA7v");
        // E100021 to E100024 report mismatched, empty or missing user identity, or an identity
        // that changed between client and server.
        addLogMap("E100021",
                "当前页面用户身份信息不符合，已阻止访问 ！请求地址：[_REG1_]，当前身份信息[_REG2_],参数身份信息[_REG3_]",
                "关于session拦截方案 请参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-篡改防御-用户身份防篡改。文档地址https://docs.vendor.example/onlinedoc/rest/d/vqemIr");
        addLogMap("E100022", "当前页面用户身份信息是空值，已阻止访问!请求地址：[_REG1_]",
                "关于session拦截方案 请参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-篡改防御-用户身份防篡改。文档地址https://docs.vendor.example/onlinedoc/rest/d/vqemIr");
        addLogMap("E100023", "当前页面已设置身份校验，但无身份信息，已阻止访问！请求地址：[_REG1_]",
                "关于session拦截方案 请参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-篡改防御-用户身份防篡改。文档地址https://docs.vendor.example/onlinedoc/rest/d/vqemIr");
        addLogMap("E100024",
                "当前使用的用户身份发生了变化，无法进行此操作，请刷新页面！客户端传回的登录信息[_REG1_],服务端获取的账号信息[_REG2_]",
                "关于session拦截方案 请参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-篡改防御-用户身份防篡改。文档地址https://docs.vendor.example/onlinedoc/rest/d/vqemIr");
        // These messages have no slots and print as written.
        addLogMap("E100025", "当前用户已被删除，禁止访问", "请检查当前用户是否存在");
        addLogMap("E100026", "当前用户已被禁用，禁止访问", "请检查当前用户的状态");
        addLogMap("E100027", "开启了白名单模式,当前服务没有权限访问！",
                "白名单开启方式为系统参数enableWhiteList,配置为1即为开启状态");
        // E100028 to E100030 put the blocked address in the first slot and add a fixed reason
        // after it.
        addLogMap("E100028", "[_REG1_]，原因：服务端没有登录", "碰到第三方场景要访问某地址 并且无法登陆的情况，可以附带token进行校验，其他特殊场景可以单独跳过校验。具体请参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-防拷贝-url防拷贝");
        addLogMap("E100029", "[_REG1_]，原因：加密体中的身份与当前session的不一样",
                "碰到第三方场景要访问某地址 并且无法登陆的情况，可以附带token进行校验，其他特殊场景可以单独跳过校验。具体请参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-防拷贝-url防拷贝");
        addLogMap("E100030", "[_REG1_]，原因：没有附带加密，但是配置了此类请求防拷贝",
                "碰到第三方场景要访问某地址 并且无法登陆的情况，可以附带token进行校验，其他特殊场景可以单独跳过校验。具体请参考 技术门户-框架研究中心-F9安全框架-安全架构-数据防御链-防拷贝-url防拷贝");
        // Names the required input control that the page left out of its submission.
        addLogMap("E100031", "当前页面存在必填输入框类控件[_REG1_]漏提交！",
                "如果存在误拦场景，请参考 技术门户-框架研究中心-F9安全框架-安全架构-开发指南-其他-客户端校验整改，文档地址：https://docs.vendor.example/onlinedoc/rest/d/Q7BZju");

        addLogMap("E100032", "[_REG1_]",
                "分析请求内容，查看签名以及重放标识有关参数是否重复使用;目前拦截方案不支持并发场景，请个性化处理或跳过，具体请查看 技术门户-框架研究中心-F9安全框架-安全架构-开发指南-请求相关-重放攻击整改，文档地址：https://docs.vendor.example/onlinedoc/rest/d/YN7ree");
    }

    /**
     * Returns a constant flag name for this catalogue, the same value on every call.
     */
    @Override
    public String getFlagName() {
        return "epoint-securitydefense-log";
    }

    /**
     * Returns a fixed Chinese label meaning "security defense".
     */
    @Override
    public String getSubSystemType() {
        return "安全防御";
    }
}
