/*
 * Answers module tree and right queries directly from frame_module, frame_right and the per-user
 * tables through CommonDao, and keeps no state between calls. Tree listings start in subtree,
 * which fetches modules by code prefix and code length. They then pass through filterShowType for
 * type visibility or through filterRight for grants. grantedCodes returns grants as a list of
 * module codes, and a grant on a code covers every code that it prefixes, so coverage is a
 * startsWith test. Address lookups compare normalized addresses, so query strings, leading slashes
 * and extensions do not stop a match.
 */
package com.quaralia.frame.service.ui.uiset.module.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.impl.FrameRightUtil;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleAuthOu;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleFrequency;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameTopModuleSort;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 模块服务（Frame_Module，编码每级 4 位）
 */
@Service
public class ModuleServiceImpl implements IModuleServiceInternal
{
    /**
     * Stripped once from the end of the argument to getModuleUrlHasRight before the address
     * lookup.
     */
    private static final String URL_SUFFIX = "_gtig_epoint_";

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    private static boolean isBlank(String s)
    {
        return s == null || s.isBlank();
    }

    /** 编码下的模块：level 1 只有本身，2 本身及直接下级，3 及以上本身及全部下级；编码为空时从顶层起 */
    private List<FrameModule> subtree(String moduleCode, int level, boolean withSelf)
    {
        // A blank code becomes the empty prefix, so the like pattern is just '%' and the length
        // bounds start at the top level.
        String code = isBlank(moduleCode) ? "" : moduleCode.trim();
        List<FrameModule> list;
        // Level 1 fetches nothing, so only the module itself can be added below.
        if (level == 1) {
            list = new ArrayList<>();
        }
        else if (level == 2 || level <= 0) {
            // 编码为空时顶层即本身，level 2 再带上顶层的直接下级
            int deepest = code.isEmpty() && withSelf && level == 2 ? 8 : code.length() + 4;
            // For example, code 0001 at level 2 fetches codes of length 8 that start with 0001. An
            // empty code with withSelf fetches lengths 4 to 8, and without withSelf only length 4.
            // Levels 0 and below also take this branch.
            list = dao().findList("select * from frame_module where modulecode like ? and length(modulecode) between ?"
                    + " and ? order by modulecode", FrameModule.class, code + "%", code.length() + 4, deepest);
        }
        else {
            // Levels 3 and above fetch every longer code under the prefix; for example, 0001
            // yields every code that starts with 0001 and is longer than 4 characters.
            list = dao().findList("select * from frame_module where modulecode like ? and length(modulecode) > ?"
                    + " order by modulecode", FrameModule.class, code + "%", code.length());
        }
        // Self goes to index 0, which keeps parents before children because its code sorts before
        // all of its descendants; this relies on findList returning a modifiable list.
        if (withSelf && !code.isEmpty()) {
            FrameModule self = getModuleByCode(code);
            if (self != null) {
                list.add(0, self);
            }
        }
        return list;
    }

    /** 模块类型（public 或所属基础部门）过滤 */
    private List<FrameModule> filterShowType(List<FrameModule> list, String baseOuGuid, String showType)
    {
        if (isBlank(showType)) {
            return list;
        }
        List<FrameModule> own = new ArrayList<>();
        for (FrameModule m : list) {
            String type = m.getModuleType();
            // A department module has a non-blank type other than public. With no baseOuGuid every
            // department's modules count; otherwise only modules whose type equals baseOuGuid
            // count.
            boolean ouModule = !isBlank(type) && !"public".equals(type) && (isBlank(baseOuGuid) || type.equals(baseOuGuid));
            // "all" also admits shared modules (blank or public type); every other showType value,
            // module4Ou included, keeps department modules only.
            boolean visible = "all".equals(showType) ? ouModule || isBlank(type) || "public".equals(type) : ouModule;
            if (visible) {
                own.add(m);
            }
        }
        if (!"module4OuWithParent".equals(showType)) {
            return own;
        }
        // module4OuWithParent keeps, in list order, each module whose code prefixes the code of
        // some kept module, and this includes the kept module itself. For example, if own holds
        // 00010002, then both 0001 and 00010002 stay when they are in the list.
        List<FrameModule> result = new ArrayList<>();
        for (FrameModule m : list) {
            for (FrameModule o : own) {
                if (o.getModuleCode().startsWith(m.getModuleCode())) {
                    result.add(m);
                    break;
                }
            }
        }
        return result;
    }

    /** 授给用户的模块编码 */
    private List<String> grantedCodes(String baseOuGuid, String ouGuid, String userGuid, List<String> roleGuids)
    {
        // grantCondition fills params and returns a condition over allowtype and allowto; the
        // replace calls put r. in front of those names so they refer to frame_right in the join.
        List<Object> params = new ArrayList<>();
        String cond = FrameRightUtil.grantCondition(userGuid, ouGuid, baseOuGuid, roleGuids, params);
        return dao().findList("select m.modulecode from frame_module m join frame_right r on r.objectguid = m.moduleguid"
                + " where " + cond.replace("allowtype", "r.allowtype").replace("allowto", "r.allowto"), String.class,
                params.toArray());
    }

    /** 授权覆盖模块本身及其下级 */
    private static boolean covered(String code, List<String> granted)
    {
        // Granted 0001 covers 0001 and 00010002 but not 0002.
        for (String g : granted) {
            if (code.startsWith(g)) {
                return true;
            }
        }
        return false;
    }

    /** 部门管理员管本部门的模块 */
    private static boolean ouAdminOwns(FrameModule m, boolean isOuAdmin, String baseOuGuid)
    {
        return isOuAdmin && !isBlank(baseOuGuid) && baseOuGuid.equals(m.getModuleType());
    }

    /**
     * Keeps the modules of an ordered list that the caller may see, then applies the keyword. The
     * first entry with keepFirstCode is kept without any right or keyword check, so a restricted
     * branch still starts with its root.
     */
    private List<FrameModule> filterRight(List<FrameModule> list, boolean isAdmin, boolean isOuAdmin,
            String baseOuGuid, String ouGuid, String userGuid, List<String> roleGuids, String keepFirstCode,
            String keyWord)
    {
        // granted stays null for admins, and it is read below only when isAdmin is false, because
        // isAdmin makes every module visible first.
        List<String> granted = isAdmin ? null : grantedCodes(baseOuGuid, ouGuid, userGuid, roleGuids);
        List<FrameModule> result = new ArrayList<>();
        for (FrameModule m : list) {
            String code = m.getModuleCode();
            boolean self = result.isEmpty() && code.equals(keepFirstCode);
            boolean visible = isAdmin || self || ouAdminOwns(m, isOuAdmin, baseOuGuid) || covered(code, granted);
            if (!visible) {
                // 有授权的下级时上级也显示
                for (String g : granted) {
                    // For example, a grant on 00010002 makes 0001 visible as an ancestor and
                    // 000100020003 visible through covered, but leaves 00010003 hidden.
                    if (g.startsWith(code)) {
                        visible = true;
                        break;
                    }
                }
            }
            // The keyword is a case-sensitive substring test on the name, and a module with no
            // name drops out when a keyword is given. The test runs per module, so an ancestor can
            // drop out while its matching descendants stay.
            if (visible && (self || isBlank(keyWord) || (m.getModuleName() != null && m.getModuleName().contains(keyWord)))) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public List<FrameModule> listModuleByCodeHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid,
            String ouGuid, String userGuid, List<String> roleGuids, String moduleCode, int level)
    {
        return listModuleByCodeHasRight(isAdmin, isOuAdmin, baseOuGuid, ouGuid, userGuid, roleGuids, moduleCode, level,
                0, null, false);
    }

    @Override
    public List<FrameModule> listModuleByCodeHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid,
            String ouGuid, String userGuid, List<String> roleGuids, String moduleCode, int level, int flag,
            String keyWord)
    {
        return listModuleByCodeHasRight(isAdmin, isOuAdmin, baseOuGuid, ouGuid, userGuid, roleGuids, moduleCode, level,
                flag, keyWord, false);
    }

    @Override
    public List<FrameModule> listModuleByCodeHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid,
            String ouGuid, String userGuid, List<String> roleGuids, String moduleCode, int level, int flag,
            String keyWord, boolean isThreeManageMode)
    {
        // Asks subtree to include the module itself, and filterRight then keeps it as the first
        // entry.
        List<FrameModule> list = subtree(moduleCode, level, true);
        // In three-manage mode an admin is checked against grants like any other user;
        // department-administrator ownership still applies.
        return filterRight(list, isAdmin && !isThreeManageMode, isOuAdmin, baseOuGuid, ouGuid, userGuid, roleGuids,
                isBlank(moduleCode) ? null : moduleCode.trim(), keyWord);
    }

    @Override
    public List<FrameModule> listModuleByCode(String moduleCode, String baseOuGuid, String showType, int level)
    {
        // Called without self, so a listing under code X holds only X's descendants.
        return filterShowType(subtree(moduleCode, level, false), baseOuGuid, showType);
    }

    @Override
    public List<FrameModule> listModuleByCode(String moduleCode, String baseOuGuid, String showType, int level,
            int flag)
    {
        return listModuleByCode(moduleCode, baseOuGuid, showType, level);
    }

    @Override
    public List<FrameModule> listModuleByCode(String moduleCode, String baseOuGuid, String showType, int level,
            List<String> onlyCodes)
    {
        // A null or empty onlyCodes falls back to the plain listing; that is the only case in
        // which moduleCode is used.
        if (onlyCodes == null || onlyCodes.isEmpty()) {
            return listModuleByCode(moduleCode, baseOuGuid, showType, level);
        }
        List<FrameModule> result = new ArrayList<>();
        for (String code : onlyCodes) {
            // Each code that is found adds itself, without the showType filter, and then its
            // filtered subtree; unknown codes are skipped. Overlapping codes such as 0001 and
            // 00010002 produce the deeper modules twice.
            FrameModule module = getModuleByCode(code);
            if (module != null) {
                result.add(module);
                result.addAll(listModuleByCode(code, baseOuGuid, showType, level));
            }
        }
        return result;
    }

    @Override
    public FrameModule getModuleByCode(String moduleCode)
    {
        return dao().find("select * from frame_module where modulecode = ?", FrameModule.class, moduleCode);
    }

    @Override
    public String getFullUrl(FrameModule module)
    {
        // Builds the path from each four-character prefix, with one query per level. For example,
        // 000100020003 gives the names of 0001, 00010002 and 000100020003 joined by dashes, such
        // as A-B-C. A prefix with no module is skipped.
        String code = module.getModuleCode();
        if (isBlank(code)) {
            return module.getModuleName();
        }
        List<String> names = new ArrayList<>();
        for (int len = 4; len <= code.length(); len += 4) {
            String name = dao().queryString("select modulename from frame_module where modulecode = ?",
                    code.substring(0, len));
            if (name != null) {
                names.add(name);
            }
        }
        return String.join("-", names);
    }

    /** 去掉参数、开头的 / 与扩展名，便于比较地址 */
    private static String normalize(String url)
    {
        // For example, "/app\page.html?x=1" becomes "app/page".
        String u = url.trim().replace('\\', '/');
        int q = u.indexOf('?');
        if (q >= 0) {
            u = u.substring(0, q);
        }
        u = u.replaceFirst("^/+", "");
        int dot = u.lastIndexOf('.');
        // Cuts the extension only when the last dot falls in the final path segment, so a dot in a
        // directory name stays; with no dot, -1 never exceeds lastIndexOf('/').
        if (dot > u.lastIndexOf('/')) {
            u = u.substring(0, dot);
        }
        return u;
    }

    @Override
    public List<FrameModule> listFrameModuleByUrl(String url)
    {
        List<FrameModule> result = new ArrayList<>();
        if (isBlank(url)) {
            return result;
        }
        String target = normalize(url);
        // The like query only narrows the candidates by substring; a row counts when one of its
        // semicolon-separated addresses normalizes to exactly the target. Results follow
        // modulecode order, so getFrameModuleByModelUrl gets the smallest code.
        for (FrameModule m : dao().findList("select * from frame_module where moduleurl like ? order by modulecode",
                FrameModule.class, "%" + target + "%")) {
            for (String one : m.getModuleUrl().split(";")) {
                if (!one.isBlank() && normalize(one).equals(target)) {
                    result.add(m);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public FrameModule getFrameModuleByModelUrl(String url)
    {
        List<FrameModule> list = listFrameModuleByUrl(url);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public FrameModule getModuleByGuid(String moduleGuid)
    {
        return dao().find(FrameModule.class, moduleGuid);
    }

    @Override
    public boolean checkModuleHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String moduleGuid)
    {
        // Admins pass without the module being loaded, even when the guid does not exist.
        if (isAdmin) {
            return true;
        }
        FrameModule module = getModuleByGuid(moduleGuid);
        if (module == null) {
            return false;
        }
        if (ouAdminOwns(module, isOuAdmin, baseOuGuid)) {
            return true;
        }
        // Only grants on the module or on one of its ancestors count here.
        return covered(module.getModuleCode(), grantedCodes(baseOuGuid, ouGuid, userGuid, roleGuids));
    }

    @Override
    public List<FrameModuleFrequency> listModuleFrequencyHasRight(boolean isAdmin, boolean isOuAdmin,
            String baseOuGuid, String ouGuid, String userGuid, List<String> roleGuids, int first, int pageSize)
    {
        List<FrameModuleFrequency> result = new ArrayList<>();
        List<String> granted = isAdmin ? null : grantedCodes(baseOuGuid, ouGuid, userGuid, roleGuids);
        int skipped = 0;
        for (FrameModuleFrequency f : listModuleFrequencyByUserGuid(userGuid)) {
            if (!isAdmin) {
                FrameModule m = getModuleByGuid(f.getModuleGuid());
                // For non-admins, rows whose module no longer exists are dropped; admins keep
                // them.
                if (m == null || !(ouAdminOwns(m, isOuAdmin, baseOuGuid) || covered(m.getModuleCode(), granted))) {
                    continue;
                }
            }
            // first counts permitted rows, not raw rows. For example, first 2 with pageSize 3
            // skips the first two permitted rows and returns the next three; a pageSize of 0 or
            // less returns every remaining permitted row.
            if (skipped++ < first) {
                continue;
            }
            if (pageSize > 0 && result.size() >= pageSize) {
                break;
            }
            result.add(f);
        }
        return result;
    }

    @Override
    public List<FrameModuleFrequency> listModuleFrequencyByUserGuid(String userGuid)
    {
        return dao().findList("select * from frame_modulefrequency where userguid = ? order by count desc",
                FrameModuleFrequency.class, userGuid);
    }

    @Override
    public FrameModuleFrequency getModuleFrequencyByGuid(String moduleGuid, String userGuid)
    {
        return dao().find("select * from frame_modulefrequency where moduleguid = ? and userguid = ?",
                FrameModuleFrequency.class, moduleGuid, userGuid);
    }

    @Override
    public void updateModuleFrequency(String rowGuid, int count)
    {
        dao().execute("update frame_modulefrequency set count = ? where rowguid = ?", count, rowGuid);
    }

    @Override
    public void insertModuleFrequency(FrameModuleFrequency f)
    {
        // Writes a random UUID into the passed entity when its row guid is blank, before the
        // insert.
        if (isBlank(f.getRowGuid())) {
            f.setRowGuid(UUID.randomUUID().toString());
        }
        dao().insert(f);
    }

    @Override
    public List<FrameModuleAuthOu> getModuleAuthOu(String moduleGuid, String baseOuGuid)
    {
        return dao().findList("select * from frame_module_authou where moduleguid = ? and ouguid = ?",
                FrameModuleAuthOu.class, moduleGuid, baseOuGuid);
    }

    @Override
    public int getModuleUrlHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String urlWithSuffix, boolean isThreeManageMode)
    {
        // Removes the marker once if it is present; an argument without the marker is used as it
        // is.
        String url = urlWithSuffix.endsWith(URL_SUFFIX)
                ? urlWithSuffix.substring(0, urlWithSuffix.length() - URL_SUFFIX.length()) : urlWithSuffix;
        List<FrameModule> modules = listFrameModuleByUrl(url);
        // Admins outside three-manage mode get the number of modules at that address. When nothing
        // matches, the method returns 0 before any grant query.
        if ((isAdmin && !isThreeManageMode) || modules.isEmpty()) {
            return modules.size();
        }
        List<String> granted = grantedCodes(baseOuGuid, ouGuid, userGuid, roleGuids);
        int count = 0;
        // Counts the matching modules the caller may open, so the result lies between 0 and
        // modules.size().
        for (FrameModule m : modules) {
            if (ouAdminOwns(m, isOuAdmin, baseOuGuid) || covered(m.getModuleCode(), granted)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void deleteModuleSortByUserGuid(String userGuid)
    {
        dao().execute("delete from frame_topmodulesort where userguid = ?", userGuid);
    }

    @Override
    public void insertModuleSort(FrameTopModuleSort s)
    {
        if (isBlank(s.getRowGuid())) {
            s.setRowGuid(UUID.randomUUID().toString());
        }
        dao().insert(s);
    }

    @Override
    public List<FrameTopModuleSort> listModuleSortByUserGuid(String userGuid)
    {
        return dao().findList("select * from frame_topmodulesort where userguid = ? order by ordernumber",
                FrameTopModuleSort.class, userGuid);
    }
}
