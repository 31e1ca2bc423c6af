import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 几何运算
 */
public final class GeomUtil {
    private GeomUtil() {//防止被实例化
    }

    public static final Random rng = new Random();

    /**
     * 0~90度正弦值*4096
     */
    private static final int sinTable[] = {
            	/*0*/			/*1*/			/*2*/			/*3*/			/*4*/			/*5*/			/*6*/			/*7*/			/*8*/
/*0*/			0, 			71, 		142, 		214, 		285, 		357, 		428, 		499, 		570,
/*9*/			641, 		711, 		781, 		851, 		921, 		990, 		1060,	1128, 		1197,
/*18*/			1265, 		1333, 		1400, 		1468, 	1534, 		1600, 		1665, 		1730, 		1795,
/*27*/			1859, 		1922, 		1985, 		2048, 	2109, 		2170, 		2230, 		2290, 		2349,
/*36*/			2407,	 	2464, 		2521, 		2577, 		2632, 		2686, 		2740, 		2793, 		2845,
/*45*/			2896, 		2946, 		2995, 		3043, 		3091, 		3137,	3183, 		3227, 		3271,
/*54*/			3313, 		3355, 		3395, 		3434, 		3473, 		3510,	3547, 		3582, 		3616,
/*63*/			3649, 		3681, 		3712, 		3741, 		3770, 		3797,	3823, 		3849, 		3872,
/*72*/			3895, 		3917, 		3937, 		3956, 		3974,		3991, 		4006, 		4020, 		4033,
/*81*/			4045, 		4056, 		4065, 		4073, 		4080, 		4086,	4090, 		4093, 		4095,
/*90*/		4096
    };
    /**
     * 0~89度正切值*4096
     */
    private static final int tanTable[] = {
            	/*0*/			/*1*/			/*2*/			/*3*/			/*4*/			/*5*/			/*6*/			/*7*/			/*8*/
/*0*/ 		0, 			71, 		142, 		214,		285, 	 	358, 	 	430, 	 	502, 	 	575,
/*9*/			649, 		722, 		795, 		870,		945, 	 	1020, 	 1097, 	 	1173, 	 	1251,
/*18*/			1330, 	 	1410, 	 	1489, 	 	1572, 	 	1654, 	 	1738, 	 	1822, 	 	1908, 	 	1997,
/*27*/			2086, 	 	2177, 	 	2269, 	 	2364, 	 	2461, 	 	2559, 	 	2659, 	 	2762, 	 	2867,
/*36*/			2975, 	 	3085, 	 	3199, 	 	3316, 	 	3436, 	 	3559, 	 	3688, 		3819, 	 	3955,
/*45*/			4096, 		4241, 	 	4392, 	 	4548, 	 	4713, 	 	4881, 	 	5059, 	 	5243, 	 	5437,
/*54*/			5637, 	 	5850, 	 	6072, 	 	6307, 	 	6555, 	 	6816, 	 	7094, 	 	7391, 	 	7706,
/*63*/			8039, 	 	8399, 	 	8788, 	 	9203, 	 	9651, 		10138, 		10666, 		11261, 		11897,
/*72*/			12611, 		13403, 		14296, 		15286, 		16441, 		17749, 		19281, 		21083, 		23233,
/*81*/			25847, 		29146, 		33367, 		38978, 		46811, 		58723, 		78283, 		118062, 	236241
    };
    /**
     * arc角度
     */
    private static short arcAngles[];
    /**
     * 旋转过渡方向，0为无过渡，-1或1为过渡方向
     */
    private static byte rotation;

    /**
     * 写入字节数组
     *
     * @param b
     * @param out
     * @throws Exception
     */
    public static final void writeBytes(byte[] b, DataOutputStream out) throws Exception {
        if (b == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            int len = b.length;
            out.writeInt(len);
            for (int i = 0; i < len; i++) {
                out.writeByte(b[i]);
            }
        }
    }

    /**
     * 读取字节数组
     *
     * @param in
     * @return byte[] 字节数组
     * @throws Exception
     */
    public static final byte[] readBytes(DataInputStream in) throws Exception {
        if (!in.readBoolean()) {
            return null;
        }
        // The length is a 4-byte int here, unlike the short arrays, so the reader must match
        // writeBytes exactly; a false flag yields null, not an empty array.
        byte b[] = new byte[in.readInt()];
        for (int i = 0; i < b.length; i++) {
            b[i] = in.readByte();
        }
        return b;
    }

    /**
     * 写入二维字节数组
     *
     * @param arrays
     * @param out
     * @throws Exception
     */
    public static final void writeByteArrays(byte[][] arrays, DataOutputStream out) throws Exception {
        if (arrays == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeInt(arrays.length);
            for (int i = 0; i < arrays.length; i++) {
                // Each row is prefixed with its own length, so rows may differ in size, but a null
                // row would throw here.
                out.writeInt(arrays[i].length);
                for (int j = 0; j < arrays[i].length; j++) {
                    out.writeByte(arrays[i][j]);
                }
            }
        }
    }

    /**
     * 读取二维字节数组
     *
     * @param in
     * @return byte[][] 二维字节数组
     * @throws Exception
     */
    public static final byte[][] readByteArrays(DataInputStream in) throws Exception {
        if (!in.readBoolean()) {
            return null;
        }
        byte arrays[][] = new byte[in.readInt()][];
        for (int i = 0; i < arrays.length; i++) {
            arrays[i] = new byte[in.readInt()];
            for (int j = 0; j < arrays[i].length; j++) {
                arrays[i][j] = in.readByte();
            }
        }
        return arrays;
    }

    /**
     * 写入短整型数据
     * @param s
     * @param out
     * @throws Exception
     */
    public static final void writeShorts(short[] s, DataOutputStream out) throws Exception {
        if (s == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            int len = s.length;
            // The length goes out as a short, so readShorts can only restore arrays of up to 32767
            // entries; longer lengths wrap when written.
            out.writeShort(len);
            for (int i = 0; i < len; i++) {
                out.writeShort(s[i]);
            }
        }
    }

    /**
     * 写入整型数据
     * @param ints
     * @param out
     * @throws Exception
     */
    public static final void writeInts(int[] ints, DataOutputStream out) throws Exception {
        if (ints == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            int len = ints.length;
            // The int array length is also written as a short, and readInts reads it back with
            // readShort, so both sides must keep this pairing.
            out.writeShort(len);
            for (int i = 0; i < len; i++) {
                out.writeInt(ints[i]);
            }
        }
    }

    /**
     * 写入二维短整型数据
     * @param arrays
     * @param out
     * @throws Exception
     */
    public static final void writeShortArrays(short[][] arrays, DataOutputStream out) throws Exception {
        if (arrays == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            int len = arrays.length;
            out.writeShort(len);
            for (int i = 0; i < len; i++) {
                out.writeShort(arrays[i].length);
                for (int j = 0; j < arrays[i].length; j++) {
                    out.writeShort(arrays[i][j]);
                }
            }
        }
    }

    /**
     * 读取短整型数据
     * @param in
     * @return short[] 短整型数据
     * @throws Exception
     */
    public static final short[] readShorts(DataInputStream in) throws Exception {
        if (!in.readBoolean()) {
            return null;
        }
        short s[] = new short[in.readShort()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readShort();
        }
        return s;
    }

    /**
     * 读取整型数据
     * @param in
     * @return int[] 整型数据
     * @throws Exception
     */
    public static final int[] readInts(DataInputStream in) throws Exception {
        if (!in.readBoolean()) {
            return null;
        }
        int ints[] = new int[in.readShort()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        return ints;
    }

    /**
     * 读取二维短整型数据
     * @param in
     * @return short[][] 二维短整型数据
     * @throws Exception
     */
    public static final short[][] readShortArrays(DataInputStream in) throws Exception {
        if (!in.readBoolean()) {
            return null;
        }
        short arrays[][] = new short[in.readShort()][];
        for (int i = 0; i < arrays.length; i++) {
            arrays[i] = new short[in.readShort()];
            for (int j = 0; j < arrays[i].length; j++) {
                arrays[i][j] = in.readShort();
            }
        }
        return arrays;
    }

    /**
     * byte数组转换为int类型(长度为1,2,4),长度为1或2时有符号扩展
     *
     * @param bytes  byte数组
     * @param offset 偏移
     * @param len    长度
     * @return int
     */
    public static final int bytesToInt(byte[] bytes, int offset, int len) {
        int ret = 0;
        //大端序：最后一个字节为最低位
        int shift = 0;
        for (int i = len - 1; i >= 0; i--) {
            shift = (len - i - 1) * 8;
            // Masking with 0xff<<shift drops the sign bits that byte-to-int promotion spreads, so
            // each byte adds only its own eight bits; e.g. {0x01,0xFF} with len 2 gives 0x01FF =
            // 511.
            ret |= ((bytes[offset + i] << shift) & (0xff << shift));
        }
        switch (len) {
            case 1:
                // Casting back to byte or short restores the sign for short reads; {0xFF,0xFE}
                // with len 2 becomes -2 rather than 65534. Other lengths are returned unsigned as
                // built.
                ret = (byte) ret;
            break;
            case 2:
                ret = (short) ret;
            break;
            case 4:
                break;
        }
        return ret;
    }

    /**
     * 根据机率确定是否为真，总值为100
     *
     * @param power 几率
     * @return boolean 是否为真
     */
    public static final boolean chance(int power) {
        return chance(power, 100);
    }

    /**
     * 根据机率确定是否为真
     *
     * @param power 几率
     * @param total 总值
     * @return boolean 是否为真
     */
    public static final boolean chance(int power, int total) {
        if (power <= 0) {
            return false;
        } else if (power >= total) {
            return true;
        } else if ((Math.abs(rng.nextInt()) % total) < power) {
            return true;
        }
        return false;
    }

    /**
     * 根据某一个int值，随机出一个int
     *
     * @param bound int值
     * @return int 结果值
     */
    public static final int randomInt(int bound) {
        //为了避免发生除以0异常
        if (bound == 0) {
            return 0;
        }
        //生成非负整数
        return Math.abs(rng.nextInt()) % bound;
    }

    /**
     * 在start与end之间随机出一个int
     *
     * @param start 起始值
     * @param end   结束值
     * @return int 结果值
     */
    public static final int randomInRange(int start, int end) {
        // The result lies in [start, end) for end > start; equal bounds always give start.
        return randomInt(end - start) + start;
    }

    /**
     * 封装的加载图片
     *
     * @param fileName 文件名
     * @return Image Image对象
     */
    public static final Image loadImage(String fileName) {
        Image image = null;
        try {
            // Names are resolved under /bin/ with .png added; any load failure yields null, so
            // callers must check for it.
            image = Image.createImage("/bin/" + fileName + ".png");
        } catch (Exception ex) {
        }
        return image;
    }

    /**
     * 绘制带边框的文字
     *
     * @param g              画笔
     * @param str            字符串
     * @param x              x坐标
     * @param y              y坐标
     * @param anchor         锚点
     * @param strColor       字符串颜色
     * @param outlineColor   边框颜色
     */
    public static final void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int strColor, int outlineColor) {
        int gColor = g.getColor();
        if (anchor == (Graphics.BASELINE | Graphics.HCENTER)) {
            // Baseline-centred text is shifted by Fonts.textCenterY so y marks the vertical centre
            // of the text.
            y += Fonts.textCenterY;
        }
        // Four copies offset by one pixel form the outline; the main string is drawn last so it
        // sits on top, and the caller's colour is restored afterwards.
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(strColor);
        g.drawString(str, x, y, anchor);
        g.setColor(gColor);
    }

    /**
     * 绘制平面矩形，免去设置lcdui颜色的步骤
     *
     * @param g     画笔
     * @param x     x坐标
     * @param y     y坐标
     * @param w     宽度
     * @param h     高度
     * @param color 颜色
     */
    public static final void fillQuad(Graphics g, int x, int y, int w, int h, int color) {
        int xPoints[] = new int[]{x, x + w, x + w, x};
        int yPoints[] = new int[]{y, y, y + h, y + h};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // DirectGraphics takes the colour as an argument, so the Graphics colour is left alone;
        // with the Nokia API the colour normally carries alpha in its top byte.
        dg.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
    }

    /**
     * 整体平移一个矩形
     *
     * @param r  矩形
     * @param dx x中的偏移
     * @param dy y中的偏移
     */
    public static final void offsetRect(short[] r, int dx, int dy) {
        if (r == null) {
            return;
        }
        // The rectangle is stored as {left, top, right, bottom}, so both corners are moved.
        r[0] += dx;
        r[1] += dy;
        r[2] += dx;
        r[3] += dy;
    }

    /**
     * 平移一个矩形
     *
     * @param r  矩形
     * @param dst  矩形
     * @param dx x中的偏移
     * @param dy y中的偏移
     */
    public static final void translateRect(short[] r, short[] dst, int dx, int dy) {
        if (r == null || dst == null || r.length != dst.length) {
            return;
        }
        dst[0] = (short) (r[0] + dx);
        dst[1] = (short) (r[1] + dy);
        dst[2] = (short) (r[2] + dx);
        dst[3] = (short) (r[3] + dy);
    }

    public static final boolean pointInRect(int x, int y,
                                            int x0, int y0, int x1, int y1) {
        // Either corner order is accepted, and edges count as inside.
        if (x0 > x1) {
            if (x > x0 || x < x1) {
                return false;
            }
        } else if (x < x0 || x > x1) {
            return false;
        }
        if (y0 > y1) {
            if (y > y0 || y < y1) {
                return false;
            }
        } else if (y < y0 || y > y1) {
            return false;
        }
        return true;
    }

    /**
     * 判断两个矩形是否相交
     *
     * @param s  矩形
     * @param d  矩形
     * @return boolean 两个短整型数组是否相交
     */
    public static final boolean rectsIntersect(short s[], short d[]) {
        if (s == null || d == null) {
            return false;
        }
        // Edges are inclusive, so rectangles that only touch count as intersecting.
        if (s[0] <= d[2] && d[0] <= s[2] && s[1] <= d[3] && d[1] <= s[3]) {
            return true;
        }
        return false;
    }

    private static String scrollText = "";
    private static int scrollOffset = 0;

    /**
     * 绘制滚动字符串
     *
     * @param g      绘图对象
     * @param str    输出的字符串
     * @param x0     x坐标
     * @param y0     y坐标
     * @param width  宽
     * @param height 高
     */
    public static final void drawScrollingText(Graphics g, String str, int x0, int y0, int width, int height) {
        // == compares references, so only the literal empty string is caught; other empty strings
        // go on to be drawn.
        if (str == null || str == "") {
            return;
        }
        // One shared offset is kept, so a new string restarts the scroll from its left edge.
        if (!scrollText.equals(str)) {
            scrollOffset = 0;
            scrollText = str;
        }
        g.setClip(x0, y0, width - 3, height);
        g.drawString(str, x0 - scrollOffset, y0, Graphics.TOP | Graphics.LEFT);
        scrollOffset += 6;
        if (scrollOffset > Fonts.smallFont.stringWidth(str)) {
            // Once the text has fully scrolled out, it restarts from the right edge of the box.
            scrollOffset = -width;
        }
        // The clip is reset to a fixed 240x320 screen and not to the earlier clip.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 计算一个矢量的近似长度（不使用浮点计算和开平方）
     *
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @return int 点与原点O的距离
     */
    public static final int approxMagnitude(int x, int y) {
        int ax = x >= 0 ? x : -x;
        int ay = y >= 0 ? y : -y;
        int min = (ax <= ay) ? ax : ay; // ax,ay中的较小值
        // This gives max + 0.375*min, with max = ax + ay - min; e.g. (3,4) gives 4 + 1 = 5.
        return (ax + ay) - min + (min * 3 >> 3);
    }

    /**
     * 查表计算三角函数值*4096（0度为0，90度为4096）
     *
     * @param angle 角度
     * @return int 结果值
     */
    public static final int sin(int angle) {
        int theta = angle % 360;
        if (theta < 0) theta += 360;
        int sign = 1;
        // Angles above 180 flip the sign and fold back; e.g. 270 becomes 90, giving -4096.
        if (theta > 180) {
            sign = -1;
            theta -= 180;
        }
        if (theta > 90) theta = 180 - theta;
        return sinTable[theta] * sign;
    }

    /**
     * 查表计算三角函数值*4096（0度为4096，90度为0）
     *
     * @param angle 角度
     * @return int 结果值
     */
    public static final int cos(int angle) {
        int theta = angle % 360;
        if (theta < 0) theta += 360;
        int sign = 1;
        if (theta > 90 && theta < 270) {
            sign = -1;
        }
        if (theta >= 270) theta = 360 - theta;
        if (theta >= 180) theta -= 180;
        if (theta >= 90) theta = 180 - theta;
        // Reading at 90 - theta gives cosine from the sine table; e.g. 60 becomes 30, giving 2048.
        theta = 90 - theta;
        return sinTable[theta] * sign;
    }

    /**
     * 快速计算正切值
     *
     * @param angle 角度
     * @return int 正切值
     * @throws Exception
     */
    public static final int tan(int angle) throws Exception {
        int theta = angle % 180;
        if (theta < 0) theta += 180;
        // An angle that reduces to 90 throws; the entry for 89, 236241, is the largest value
        // returned.
        if (theta == 90) throw new Exception("tan(int angle):angle is unavailable!");
        int sign = 1;
        if (theta > 90) {
            sign = -1;
        }
        if (theta > 90) theta = 180 - theta;
        return tanTable[theta] * sign;
    }

    /**
     * 计算 w * sin(theta) / 4096
     *
     * @param w 输入
     * @param theta 角度
     * @return int 结果值
     */
    public static final int mulSin(int w, int theta) {
        // The product of w and a value up to 4096 overflows int once |w| is above about 524000.
        return w * sin(theta) >> 12;
    }

    /**
     * 计算 w * cos(theta) / 4096
     *
     * @param w 输入
     * @param theta 角度
     * @return int 结果值
     */
    public static final int mulCos(int w, int theta) {
        return w * cos(theta) >> 12;
    }

    /**
     * 获取点(x, y)关于坐标原点的幅角值
     *
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @return int 点与原点的幅角值
     */
    public static final int atan2Deg(int x, int y) {
        if (x == 0) {//避免除以0
            if (y >= 0) {
                return 90;
            }
            return 270;
        }
        int ret;
        int ay = y >= 0 ? y : -y;
        int ax = x >= 0 ? x : -x;
        // The ratio is scaled by 4096 to match tanTable; ay above about 2^19 overflows the shift.
        int ratio = (ay << 12) / ax;
        // Only steps of whole degrees are found; steep slopes past tanTable's last entry give 89.
        int angle = nearestIndex(ratio, tanTable);
        if (x >= 0 && y >= 0) {//一象限
            ret = angle;
        } else if (x < 0 && y >= 0) {//二象限
            ret = 180 - angle;
        } else if (x < 0 && y < 0) {//三象限
            ret = 180 + angle;
        } else {//四象限
            ret = 360 - angle;
        }
        return ret;
    }

    /**
     * 返回最接近value的数组项的索引（2分查找法）
     *
     * @param arr 查找表
     * @param value 查找关键字
     * @return int 索引值
     */
    public static final int nearestIndex(int value, int[] arr) {
        int lo = 0, hi = arr.length - 1, mid = 0, n = arr.length;
        while (n > 2) {
            // This halving search needs arr sorted ascending and keeps lo and hi as brackets until
            // only two are left.
            mid = lo + (n >> 1);
            if (arr[mid] == value) return mid;
            if (value > arr[mid]) {
                lo = mid;
                n = hi - lo + 1;
            } else {
                hi = mid;
                n = mid - lo + 1;
            }
        }
        // A value beyond either end returns the nearest end index; ties go to hi.
        if ((value - arr[lo]) < (arr[hi] - value)) {
            return lo;
        } else {
            return hi;
        }
    }

    /**
     * 计算一个整数的整数平方根（牛顿迭代）
     *
     * @param val 输入值
     * @return int 平方根
     */
    public static final int isqrt(int val) {
        if (val <= 0) return 0;
        int previous, guess = val;
        do {
            previous = guess;
            // Newton steps fall until they stop getting smaller; e.g. 10 goes 10, 5, 3, 3 and
            // gives 3, and 8 goes 8, 4, 3, 2, 3 and gives 2, the last value before the rise.
            guess = (guess + val / previous) >> 1;
        } while ((guess < previous) && (guess > 0));
        return previous;
    }

    public static final boolean inCircleSector(int sectorAngle, int x0, int y0,
                                               int spanAngle, int outerRadius, int x, int y) {
        int ey = y - y0;
        int ex = x - x0;
        // ex*ex overflows for offsets past 46340, and Math.abs does not undo that.
        int r2 = Math.abs(ex * ex) + Math.abs(ey * ey);
        int r = isqrt(r2);
        if (r > outerRadius) {
            return false;
        }
        int left = sectorAngle - (spanAngle >> 1);
        int right = sectorAngle + (spanAngle >> 1);
        // Passing -ey takes screen y, which grows downward, into math orientation, so angles count
        // anticlockwise on screen.
        int angle = atan2Deg(ex, -ey);
        // The sector is moved so right is below 360; a left bound that goes negative means the
        // sector crosses 0 degrees.
        if (right >= 360) {
            right -= 360;
            left -= 360;
        }
        if (left < 0) {
            // In a sector that crosses 0, the angle is outside only when it falls in the gap
            // between right and left+360.
            if (angle > right && angle < left + 360) {
                return false;
            } else {
                return true;
            }
        } else {
            // Here the bounds are exclusive, but in the branch above they are inclusive.
            if (angle > left && angle < right) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 绘制换行文字
     *
     * @param g     画笔
     * @param str   字符串
     * @param offsetY 每行y方向的附加偏移
     * @param x0    起始x坐标
     * @param y0    起始y坐标
     * @param width 宽度
     * @param height 高度
     * @param align 对齐方式
     * @return int 绘制的总高度（像素）
     */
    public static final int drawWrappedText(Graphics g, String str, int offsetY, int x0, int y0, int width, int height, int align) {
        int strWidth = 0, x = x0, y = y0, i = 0, lastLineY = 0, start = 0, end = 0;
        String printStr = null;
        for (i = 0; i < str.length(); i++) {
            strWidth += g.getFont().charWidth(str.charAt(i));
            end = i;
            // '&' forces a line break and is not printed.
            if (str.charAt(i) == '&') {//过滤特征判断
                printStr = str.substring(start, end);
                start = i + 1;
                strWidth = 0;
            } else if (strWidth > width) {//长度超过边界
                // The character that overflowed is stepped back, so it starts the next line.
                end = --i;
                printStr = str.substring(start, end + 1);
                start = end + 1;
                strWidth = 0;
            } else if (i == str.length() - 1) {
                printStr = str.substring(start, end + 1);
                strWidth = 0;
            }
            if (printStr != null) {
                GameWorld.pushClip(g, x0, y0, width, height, true);
                switch (align) {
                    // Centred text falls through to the shared drawString with x moved to the
                    // middle; any other align draws nothing but still moves y down.
                    case Graphics.TOP | Graphics.HCENTER:
                        x = x0 + width / 2;
                    case Graphics.TOP | Graphics.LEFT:
                        g.drawString(printStr, x, y + offsetY, align);
                }
                // Each line takes the font height plus 2 pixels, and the total counts this space
                // below the last line too.
                y += g.getFont().getHeight() + 2;
                lastLineY = y;
                printStr = null;
                GameWorld.popClip(g);
            }
        }
        return (lastLineY - y0);
    }

    /**
     * 绘制换行文字
     * @param g
     * @param str
     * @param offsetY
     * @param dst
     * @param align
     * @return int
     */
    public static final int drawWrappedText(Graphics g, String str, int offsetY, int[] dst, int align) {
        // dst[0] is skipped; index 1 to 4 hold x, y, width and height.
        return drawWrappedText(g, str, offsetY, dst[1], dst[2], dst[3], dst[4], align);
    }

    /**
     * 矩形剪裁
     *
     * @param src       原始矩形
     * @param clip      剪裁矩形
     * @return boolean
     */
    public static final boolean clipRect(int[] src, int[] clip) {
        // A src lying fully outside any side gives false; src is changed in place when the call
        // returns true.
        if (src[0] < clip[0] && src[2] < clip[0]) {
            return false;
        }
        if (src[0] > clip[2] && src[2] > clip[2]) {
            return false;
        }
        if (src[0] > src[2]) {
            return false;
        }
        if (src[1] < clip[1] && src[3] < clip[1]) {
            return false;
        }
        if (src[1] > clip[3] && src[3] > clip[3]) {
            return false;
        }
        if (src[1] > src[3]) {
            return false;
        }

        src[0] = src[0] >= clip[0] ? src[0] : clip[0];
        src[1] = src[1] >= clip[1] ? src[1] : clip[1];
        src[2] = src[2] <= clip[2] ? src[2] : clip[2];
        src[3] = src[3] <= clip[3] ? src[3] : clip[3];
        return true;
    }

    /**
     * 设置旋转
     * @param dir
     */
    public static final void setRotation(byte dir) {
        if (arcAngles == null) {
            arcAngles = new short[4];
        }
        rotation = dir;
        // Other values than -1 and 1 keep the previous angles; 0 turns the transition off.
        if (rotation == -1) {
            arcAngles[0] = 0;
            arcAngles[1] = 90;
            arcAngles[2] = 180;
            arcAngles[3] = 270;
        } else if (rotation == 1) {
            arcAngles[0] = 90;
            arcAngles[1] = 180;
            arcAngles[2] = 270;
            arcAngles[3] = 360;
        }
    }

    /**
     * 返回当前是否为无旋转状态
     * @return boolean 是否为无旋转状态
     */
    public static final boolean isRotationNone() {
        if (rotation == 0) {
            return true;
        }
        return false;
    }

    /**
     * 绘制旋转过渡
     * @param g
     */
    public static final void drawRotationTransition(Graphics g) {
        if (rotation != 0) {
            g.setColor(0);
            // The radius is half the diagonal of a 240x320 screen, 200, so the arcs centred at
            // (120,160) cover every corner.
            int r = isqrt(160 * 160 + 120 * 120);
            int x = 120 - r;
            int y = 160 - r;
            for (int i = 0; i < arcAngles.length; i++) {
                // All four arcs take their sweep from arcAngles[0], so they grow or shrink
                // together by 8 degrees per frame.
                g.fillArc(x, y, r * 2, r * 2, -arcAngles[i], 90 - arcAngles[0]);
            }
            for (int i = 0; i < arcAngles.length; i++) {
                arcAngles[i] += rotation == -1 ? 8 : -8;
            }
            // The transition stops itself by setting rotation to 0 once the arcs reach their
            // limit.
            if ((rotation == -1 && arcAngles[0] >= 90) ||
                    (rotation == 1 && arcAngles[0] < 0)) {
                rotation = 0;
            }
        }
    }
}
