/*
 * Writes a list of BaseRowModel subclasses to a one-sheet .xlsx temporary file using Apache POI.
 * The columns are the non-static fields annotated with ExcelProperty, gathered from clazz and then
 * from each superclass in turn. Row 0 holds the headers, and each data item fills the next row
 * with its field values as text. Reflection and I/O errors are rethrown as KDBizException carrying
 * the original message.
 */
package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 行模型导出到Excel：表头取字段的 ExcelProperty（多级时取最后一级），无注解的字段不导出
 */
public class ExportExcelUtils {

    private ExportExcelUtils() {
    }

    /**
     * @param fileName  文件名，空时生成临时名
     * @param sheetName 页签名，空时为 Sheet1
     * @return 写好的临时文件
     */
    public static File exportExcelWithSheet(String fileName, String sheetName, List<? extends BaseRowModel> data,
                                            Class<? extends BaseRowModel> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks up the class chain and stops at Object, so inherited annotated fields become
        // columns after the class's own.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getAnnotation(ExcelProperty.class) != null) {
                    // Opens private fields to reflection so the reads below succeed.
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName == null ? "Sheet1" : sheetName);
            Row header = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                String[] names = fields.get(i).getAnnotation(ExcelProperty.class).value();
                // Uses only the last header level; for example, a value of {"金额", "本期"} gives the
                // header "本期".
                header.createCell(i).setCellValue(names[names.length - 1]);
            }
            for (int r = 0; r < data.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < fields.size(); i++) {
                    Object value = fields.get(i).get(data.get(r));
                    // A null value becomes an empty cell. Every other value is written as text
                    // through String.valueOf, including numbers.
                    row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            // File.createTempFile rejects prefixes shorter than 3 characters, so a short name is
            // padded, for example "ab" becomes "ab___". A random part is then added, so the file
            // name is not exactly fileName.
            File file = File.createTempFile(fileName == null ? "export" : (fileName.length() < 3 ? fileName + "___" : fileName), ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            // Returned after the stream is closed; the workbook is closed on leaving the try
            // block, and the caller then owns the file.
            return file;
        } catch (IOException | IllegalAccessException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出Excel失败：%s", "ExportExcelUtils_0", "taxc-bdtaxr-common"), e.getMessage()));
        }
    }
}
