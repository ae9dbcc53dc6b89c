package server;

import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.PointData;
import com.galsabex.ski.bean.PointDataCollection;
import com.galsabex.ski.bean.SkiData;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the app's own backend (its accounts, SMS codes and runs), which cannot be had:
 * 账号、验证码和滑雪记录都存在内存里. SkiServer turns requests into calls of these methods.
 */
class SkiStore
{
    static final String REGISTER = "register";
    static final String PASSWORD = "password";
    static final String BIND = "bind";

    private static final int PAGE_SIZE = 10;

    /**
     * 返回给app的消息: {"state":0|1,"msg":"...","data":...}
     */
    static class Reply
    {
        final int state;
        final String msg;
        final Object data;

        Reply(int state, String msg, Object data)
        {
            this.state = state;
            this.msg = msg;
            this.data = data;
        }
    }

    private final Gson gson = new Gson();
    private final Random random = new SecureRandom();
    private final AtomicLong accountIds = new AtomicLong();
    private final AtomicLong skiDataIds = new AtomicLong();

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, SkiData> runs = new LinkedHashMap<>();
    private final Map<Long, List<PointData>> points = new HashMap<>();
    private final Map<Long, byte[]> headImgs = new HashMap<>();
    // purpose + ":" + mobile -> code
    private final Map<String, String> codes = new HashMap<>();
    // mobile -> the code last sent to it, whatever its purpose
    private final Map<String, String> lastCodes = new HashMap<>();

    private String baseUrl;

    synchronized void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    // ---------------- 验证码 ----------------

    synchronized Reply requestCode(String mobile, String purpose)
    {
        if (isEmpty(mobile))
        {
            return fail("手机号不能为空");
        }
        boolean registered = findByUsername(mobile) != null;
        if (registered && !PASSWORD.equals(purpose))
        {
            return fail("该手机号已注册");
        }
        if (!registered && PASSWORD.equals(purpose))
        {
            return fail("该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + mobile, code);
        lastCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return ok("验证码已发送", null);
    }

    synchronized Reply validateCaptcha(String mobile, String captcha)
    {
        String code = lastCodes.get(mobile);
        if (code == null || !code.equals(captcha))
        {
            return fail("验证码错误");
        }
        return ok("验证成功", null);
    }

    synchronized String lastCode(String mobile)
    {
        return lastCodes.get(mobile);
    }

    // ---------------- 账号 ----------------

    synchronized Reply register(String username, String password, String captcha, String nickname, byte[] headImg)
    {
        if (findByUsername(username) != null)
        {
            return fail("该手机号已注册");
        }
        if (!checkCode(REGISTER, username, captcha))
        {
            return fail("验证码错误");
        }
        Account account = new Account();
        account.setId(accountIds.incrementAndGet());
        account.setUsername(username);
        account.setPassword(password);
        account.setNickname(nickname);
        saveHeadImg(account, headImg);
        accounts.put(account.getId(), account);
        return ok("注册成功", publicAccount(account));
    }

    synchronized Reply login(String username, String password)
    {
        Account account = findByUsername(username);
        if (account == null || !same(account.getPassword(), password))
        {
            return fail("用户名或密码错误");
        }
        return ok("登录成功", publicAccount(account));
    }

    synchronized Reply modifyPassword(String username, String oldPassword, String newPassword)
    {
        Account account = findByUsername(username);
        if (account == null)
        {
            return fail("该手机号未注册");
        }
        if (!same(account.getPassword(), oldPassword))
        {
            return fail("原密码错误");
        }
        account.setPassword(newPassword);
        return ok("密码修改成功", null);
    }

    synchronized Reply resetPassword(String username, String captcha, String newPassword)
    {
        Account account = findByUsername(username);
        if (account == null)
        {
            return fail("该手机号未注册");
        }
        if (!checkCode(PASSWORD, username, captcha))
        {
            return fail("验证码错误");
        }
        account.setPassword(newPassword);
        return ok("密码重置成功", null);
    }

    synchronized Reply updateAccountInfo(long accountId, String nickName, byte[] headImg)
    {
        Account account = accounts.get(accountId);
        if (account == null)
        {
            return fail("账号不存在");
        }
        if (!isEmpty(nickName))
        {
            account.setNickname(nickName);
        }
        saveHeadImg(account, headImg);
        return ok("修改成功", publicAccount(account));
    }

    synchronized Reply changeMobile(long accountId, String mobile, String captcha)
    {
        Account account = accounts.get(accountId);
        if (account == null)
        {
            return fail("账号不存在");
        }
        if (!checkCode(BIND, mobile, captcha))
        {
            return fail("验证码错误");
        }
        if (findByUsername(mobile) != null)
        {
            return fail("该手机号已注册");
        }
        account.setUsername(mobile);
        return ok("绑定成功", publicAccount(account));
    }

    synchronized Reply changeSkiDataCanVisible(long accountId, boolean visible)
    {
        Account account = accounts.get(accountId);
        if (account == null)
        {
            return fail("账号不存在");
        }
        account.setSkiDataCanVisible(visible);
        for (SkiData run : runsOf(accountId))
        {
            run.setSkiDataCanVisible(visible);
        }
        return ok("设置成功", null);
    }

    synchronized byte[] headImg(long accountId)
    {
        return headImgs.get(accountId);
    }

    // ---------------- 滑雪记录 ----------------

    synchronized Reply uploadSkiData(String skiDataJson)
    {
        SkiData run = gson.fromJson(skiDataJson, SkiData.class);
        Account account = run.getAccount() == null ? null : accounts.get(run.getAccount().getId());
        return store(run, account, new ArrayList<PointData>());
    }

    synchronized Reply uploadPointDataCollection(String collectionJson, String skiDataJson)
    {
        PointDataCollection collection = gson.fromJson(collectionJson, PointDataCollection.class);
        SkiData run = gson.fromJson(skiDataJson, SkiData.class);
        return store(run, accounts.get(collection.getAccountId()), new ArrayList<>(collection.getDatas()));
    }

    synchronized Reply getUserSkiDataList(long accountId, String preSkiDataId)
    {
        List<SkiData> list = new ArrayList<>();
        boolean firstPage = isEmpty(preSkiDataId) || "null".equals(preSkiDataId);
        long pre = firstPage ? 0 : Long.parseLong(preSkiDataId);
        for (SkiData run : runsOf(accountId))
        {
            if (firstPage || run.getId() < pre)
            {
                list.add(run);
            }
        }
        return ok("获取成功", page(list, 1));
    }

    synchronized Reply getAllUserSkiDataList(int currentPage, int orderType)
    {
        return sortedPage(null, currentPage, orderType);
    }

    synchronized Reply getFriendSkiDataList(String contactListJson, int currentPage, int orderType)
    {
        Set<String> usernames = new HashSet<>(Arrays.asList(gson.fromJson(contactListJson, String[].class)));
        return sortedPage(usernames, currentPage, orderType);
    }

    synchronized Reply getHistorySkiTime(long accountId)
    {
        List<Long> times = new ArrayList<>();
        for (SkiData run : runsOf(accountId))
        {
            times.add(run.getStartSkiTime());
        }
        Collections.sort(times);
        return ok("获取成功", times);
    }

    synchronized Reply getSkiDataListOfPeriod(long accountId, long startTime, long endTime)
    {
        List<SkiData> list = new ArrayList<>();
        for (SkiData run : runsOf(accountId))
        {
            if (run.getStartSkiTime() >= startTime && run.getStartSkiTime() <= endTime)
            {
                list.add(out(run));
            }
        }
        return ok("获取成功", list);
    }

    synchronized Reply deleteSkiData(long skiDataId)
    {
        if (runs.remove(skiDataId) == null)
        {
            return fail("该记录不存在");
        }
        points.remove(skiDataId);
        return ok("删除成功", null);
    }

    synchronized Reply changeSkiDataToCanVisible(long skiDataId)
    {
        SkiData run = runs.get(skiDataId);
        if (run == null)
        {
            return fail("该记录不存在");
        }
        run.setSkiDataCanVisible(true);
        return ok("分享成功", null);
    }

    /**
     * 一条记录 (with its owner's account, no password), null when unknown.
     */
    synchronized SkiData skiData(long skiDataId)
    {
        SkiData run = runs.get(skiDataId);
        return run == null ? null : out(run);
    }

    /**
     * 一条记录的轨迹点, null when the run is unknown.
     */
    synchronized List<PointData> pointsOf(long skiDataId)
    {
        List<PointData> list = points.get(skiDataId);
        return list == null ? null : new ArrayList<>(list);
    }

    // ---------------- helpers ----------------

    private Reply store(SkiData run, Account account, List<PointData> track)
    {
        if (account == null)
        {
            return fail("账号不存在");
        }
        run.setId(skiDataIds.incrementAndGet());
        run.setAccount(account);
        run.setUploadTime(System.currentTimeMillis());
        run.setSkiDataCanVisible(account.isSkiDataCanVisible());
        runs.put(run.getId(), run);
        points.put(run.getId(), track);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("SkiData", out(run));
        return ok("上传成功", data);
    }

    /**
     * visible runs (of the accounts named in usernames, or of everyone when null), in the order
     * array_sort names: 1 开始时间, 2 滑行距离, 3 平均速度, each largest first.
     */
    private Reply sortedPage(Set<String> usernames, int currentPage, final int orderType)
    {
        if (orderType < 1 || orderType > 3)
        {
            return fail("排序方式错误");
        }
        List<SkiData> list = new ArrayList<>();
        for (SkiData run : runs.values())
        {
            if (run.isSkiDataCanVisible()
                    && (usernames == null || usernames.contains(run.getAccount().getUsername())))
            {
                list.add(run);
            }
        }
        Collections.sort(list, new Comparator<SkiData>()
        {
            @Override
            public int compare(SkiData a, SkiData b)
            {
                int c;
                if (orderType == 1)
                {
                    c = Long.compare(b.getStartSkiTime(), a.getStartSkiTime());
                }
                else if (orderType == 2)
                {
                    c = Double.compare(b.getMovedDistance(), a.getMovedDistance());
                }
                else
                {
                    c = Double.compare(b.getAverageSpeed(), a.getAverageSpeed());
                }
                return c != 0 ? c : Long.compare(b.getId(), a.getId());
            }
        });
        return ok("获取成功", page(list, currentPage));
    }

    private List<SkiData> page(List<SkiData> list, int currentPage)
    {
        List<SkiData> result = new ArrayList<>();
        int from = Math.max(currentPage - 1, 0) * PAGE_SIZE;
        for (int i = from; i < list.size() && i < from + PAGE_SIZE; i++)
        {
            result.add(out(list.get(i)));
        }
        return result;
    }

    /**
     * an account's runs, newest (largest id) first
     */
    private List<SkiData> runsOf(long accountId)
    {
        List<SkiData> list = new ArrayList<>();
        for (SkiData run : runs.values())
        {
            if (run.getAccount().getId() == accountId)
            {
                list.add(0, run);
            }
        }
        return list;
    }

    /**
     * a copy of the run for the app, its account with totals and without password
     */
    private SkiData out(SkiData run)
    {
        SkiData copy = gson.fromJson(gson.toJson(run), SkiData.class);
        copy.setAccount(publicAccount(run.getAccount()));
        return copy;
    }

    /**
     * a copy of the account without password, with its totals: 时间、距离、落差 summed over its runs,
     * 平均速度 the distance over the time in km/h
     */
    private Account publicAccount(Account account)
    {
        Account copy = gson.fromJson(gson.toJson(account), Account.class);
        copy.setPassword(null);
        long time = 0;
        double distance = 0;
        double drop = 0;
        for (SkiData run : runsOf(account.getId()))
        {
            time += run.getExerciseTime();
            distance += run.getMovedDistance();
            drop += run.getTheDrop();
        }
        copy.setExerciseTime(time);
        copy.setMovedDistance((int) Math.round(distance));
        copy.setTheDrop((int) Math.round(drop));
        copy.setAverageSpeed(time > 0 ? (float) (distance / 1000 / (time / 3600000.0)) : 0);
        return copy;
    }

    private void saveHeadImg(Account account, byte[] headImg)
    {
        if (headImg != null && headImg.length > 0)
        {
            headImgs.put(account.getId(), headImg);
            // a new query per image, so the app's image cache does not show the old one
            account.setHeadImgUrl(baseUrl + "/headImg/" + account.getId() + ".jpg?v=" + System.currentTimeMillis());
        }
    }

    private boolean checkCode(String purpose, String mobile, String captcha)
    {
        String code = codes.get(purpose + ":" + mobile);
        return code != null && code.equals(captcha);
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    private Account findByUsername(String username)
    {
        for (Account account : accounts.values())
        {
            if (account.getUsername().equals(username))
            {
                return account;
            }
        }
        return null;
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    private static Reply ok(String msg, Object data)
    {
        return new Reply(0, msg, data);
    }

    private static Reply fail(String msg)
    {
        return new Reply(1, msg, null);
    }
}
