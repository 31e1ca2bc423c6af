/*
 * Loads the "goods" resource into four static tables, two of strings and two of shorts. The file
 * starts with a header: a logged UTF notice, a byte and a second notice. Four sections follow, and
 * all share one layout: a logged UTF notice, a skipped UTF, a column count byte, a row count
 * short, one entry count short per row, a skipped total short, then every cell row by row. Each
 * row holds its entry count times the column count. The tables are filled in a fixed order: names,
 * values, counts, labels. A read that fails part way leaves the earlier tables holding new data
 * and the later ones holding whatever they held before.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GoodsTable {
    public static String[][] goodsNameTable;
    public static short[][] goodsValueTable;
    public static short[][] goodsCountTable;
    public static String[][] goodsLabelTable;
    public static byte stringColumns;
    public static byte valueColumns;
    public static byte countColumns;
    public static byte labelColumns;

    /**
     * Any exception is printed and not passed on, so a caller cannot tell whether the load failed.
     * The stream is closed in finally, whether or not the read succeeded.
     */
    public static final void loadGoods() {
        DataInputStream goodsStream = null;
        try {
            readGoodsData(goodsStream = GameWorld.openResource("goods"));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (goodsStream != null) {
                    goodsStream.close();
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }


    }

    private static void readGoodsData(final DataInputStream data) throws IOException {
        // A missing resource gives a null stream, which returns here and leaves every table
        // unchanged.
        if (data == null) {
            return;
        }
        String notice = data.readUTF();

        System.out.println(new StringBuffer().append("loadGoodsData >>").append(notice).toString());

        // The header byte is read and thrown away.
        data.readByte();
        notice = data.readUTF();

        System.out.println(new StringBuffer().append("loadGoodsData >>").append(notice).toString());

        data.readUTF();

        stringColumns = data.readByte();    // String列数
        // Only the row count is known here. Each row's size needs its own entry count, which is
        // read in the next loop.
        goodsNameTable = new String[data.readShort()][];
        int idxS;
        for (idxS = 0; idxS < goodsNameTable.length; ++idxS) {
            // The row length is entries times columns. For example, 3 entries with stringColumns 2
            // give 6 strings, read as one flat row.
            goodsNameTable[idxS] = new String[data.readShort() * stringColumns];
        }
        // The total is read only to keep the stream aligned.
        data.readShort();
        for (idxS = 0; idxS < goodsNameTable.length; ++idxS) {
            for (int idx = 0; idx < goodsNameTable[idxS].length; ++idx) {
                goodsNameTable[idxS][idx] = data.readUTF();
            }
        }

        notice = data.readUTF();

        System.out.println(new StringBuffer().append("loadGoodsData >>").append(notice).toString());

        data.readUTF();

        // This section has the same layout as the names section, but each cell is a short.
        valueColumns = data.readByte();                                     // short列数
        goodsValueTable = new short[data.readShort()][];
        for (idxS = 0; idxS < goodsValueTable.length; ++idxS) {
            goodsValueTable[idxS] = new short[data.readShort() * valueColumns];
        }
        // This total is also skipped only to keep the stream aligned with the next bytes.
        data.readShort();
        for (idxS = 0; idxS < goodsValueTable.length; ++idxS) {
            for (int idx = 0; idx < goodsValueTable[idxS].length; ++idx) {
                goodsValueTable[idxS][idx] = data.readShort();
            }
        }

        notice = data.readUTF();

        System.out.println(new StringBuffer().append("loadGoodsData >>").append(notice).toString());

        data.readUTF();

        // The count table uses its own column count, which can differ from valueColumns.
        countColumns = data.readByte();                                     // short列数
        goodsCountTable = new short[data.readShort()][];
        for (idxS = 0; idxS < goodsCountTable.length; ++idxS) {
            goodsCountTable[idxS] = new short[data.readShort() * countColumns];
        }
        data.readShort();
        for (idxS = 0; idxS < goodsCountTable.length; ++idxS) {
            for (int idx = 0; idx < goodsCountTable[idxS].length; ++idx) {
                goodsCountTable[idxS][idx] = data.readShort();
            }
        }

        notice = data.readUTF();

        System.out.println(new StringBuffer().append("loadGoodsData >>").append(notice).toString());

        data.readUTF();

        labelColumns = data.readByte();    // String列数
        // The last section. Its cells are strings, as in the names section.
        goodsLabelTable = new String[(data.readShort())][];
        for (idxS = 0; idxS < goodsLabelTable.length; ++idxS) {
            goodsLabelTable[idxS] = new String[data.readShort() * labelColumns];
        }
        data.readShort();
        for (idxS = 0; idxS < goodsLabelTable.length; ++idxS) {
            for (int idx = 0; idx < goodsLabelTable[idxS].length; ++idx) {
                goodsLabelTable[idxS][idx] = data.readUTF();
            }
        }
        System.out.println("loadGoodsData >> OVER");
    }
}
