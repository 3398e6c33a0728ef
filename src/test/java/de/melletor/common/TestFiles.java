package de.melletor.common;

import de.melletor.common.file.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Class files, JARs, ZIPs and class folders that tests write.
 */
public final class TestFiles {

    private TestFiles() {
    }

    /**
     * Class file of a class compiled from "Source.java" whose static method value() returns the
     * given number; version is a class file version such as Opcodes.V1_8.
     */
    public static byte[] classFile(String className, int version, int value) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(version, Opcodes.ACC_PUBLIC, className.replace('.', '/'), null, "java/lang/Object", null);
        writer.visitSource("Source.java", null);
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "value", "()I", null, null);
        method.visitCode();
        method.visitLdcInsn(value);
        method.visitInsn(Opcodes.IRETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /** Entries in the given order, from pairs of name and content (a String or a byte array). */
    public static Map<String, byte[]> entries(Object... namesAndContents) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Object content = namesAndContents[i + 1];
            entries.put((String) namesAndContents[i], content instanceof String ? ((String) content).getBytes() : (byte[]) content);
        }
        return entries;
    }

    /** A manifest with the given main attributes, from pairs of name and value. */
    public static Manifest manifest(String... namesAndValues) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            manifest.getMainAttributes().putValue(namesAndValues[i], namesAndValues[i + 1]);
        }
        return manifest;
    }

    /** Writes a ZIP of the entries, in their order, or a JAR when a manifest is given. */
    public static File zip(File file, Manifest manifest, Map<String, byte[]> entries) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream fileOut = new FileOutputStream(file);
        try (ZipOutputStream out = manifest == null ? new ZipOutputStream(fileOut) : new JarOutputStream(fileOut, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                FileUtil.zip(new ByteArrayInputStream(entry.getValue()), entry.getKey(), out);
            }
        }
        return file;
    }

    /** Writes the entries as files under the folder. */
    public static File folder(File folder, Map<String, byte[]> entries) throws IOException {
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            File file = new File(folder, entry.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), entry.getValue());
        }
        return folder;
    }
}
