/*
 * Follows a Windows shortcut (.lnk) to its target by reading the shell link binary format
 * directly. resolve filters out null, missing and non-.lnk files, then resolveLnkFile parses the
 * fixed header, skips the target ID list and reads the local base path from the LinkInfo block. On
 * any absence, mismatch or exception the original File comes back unchanged, so non-null input
 * always yields a non-null File.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LnkResolver {
      
    public static File resolve(File lnkFile) {
        if (lnkFile == null || !lnkFile.exists()) {
            return lnkFile;
        }
        
        // The extension test ignores case, so "Report.LNK" is parsed.
        String fileName = lnkFile.getName().toLowerCase();
        if (!fileName.endsWith(".lnk")) {
            return lnkFile;
        }
        
        try {
            return resolveLnkFile(lnkFile);
        } catch (Exception e) {
            return lnkFile;
        }
    }
    
    private static File resolveLnkFile(File lnkFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(lnkFile)) {
            
            byte[] header = new byte[76];
            int bytesRead = fis.read(header);
            
            if (bytesRead != 76) {
                return lnkFile;
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(header);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            
            // Integers are little-endian, and the first field must equal the 76-byte header size.
            int headerSize = buffer.getInt(0);
            int linkCLSID1 = buffer.getInt(4);
            
            if (headerSize != 76) {
                return lnkFile;
            }
            
            // Only the first two flag bits steer the parsing below.
            int linkFlags = buffer.getInt(20);
            boolean hasLinkTargetIDList = (linkFlags & 0x1) != 0;
            boolean hasLinkInfo = (linkFlags & 0x2) != 0;
            boolean hasName = (linkFlags & 0x4) != 0;
            boolean hasRelativePath = (linkFlags & 0x8) != 0;
            boolean hasWorkingDir = (linkFlags & 0x10) != 0;
            boolean hasArguments = (linkFlags & 0x20) != 0;
            
            int offset = 76;
            
            if (hasLinkTargetIDList) {
                byte[] lenBytes = new byte[2];
                fis.read(lenBytes);
                // The unsigned 16-bit length is masked with 0xFFFF, so bytes FF 80 give 33023
                // rather than a negative value; skipping it reaches the LinkInfo block.
                int idListSize = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                fis.skip(idListSize);
                offset += 2 + idListSize;
            }
            
            if (hasLinkInfo) {
                byte[] linkInfoHeader = new byte[8];
                if (fis.read(linkInfoHeader) != 8) {
                    return lnkFile;
                }
                
                ByteBuffer linkInfoBuffer = ByteBuffer.wrap(linkInfoHeader);
                linkInfoBuffer.order(ByteOrder.LITTLE_ENDIAN);
                int linkInfoSize = linkInfoBuffer.getInt(0);
                int linkInfoHeaderSize = linkInfoBuffer.getInt(4);
                
                // The LinkInfo size includes its own 8-byte prefix, so a size of 60 reads 52 more
                // bytes.
                byte[] linkInfoData = new byte[linkInfoSize - 8];
                if (fis.read(linkInfoData) != linkInfoSize - 8) {
                    return lnkFile;
                }
                
                // Rejoining prefix and body lets offsets stored in the block, which count from its
                // start, serve directly as indices.
                byte[] fullLinkInfo = new byte[linkInfoSize];
                System.arraycopy(linkInfoHeader, 0, fullLinkInfo, 0, 8);
                System.arraycopy(linkInfoData, 0, fullLinkInfo, 8, linkInfoData.length);
                
                ByteBuffer linkInfo = ByteBuffer.wrap(fullLinkInfo);
                linkInfo.order(ByteOrder.LITTLE_ENDIAN);
                
                int localBasePathOffset = linkInfo.getInt(16);
                if (localBasePathOffset > 0 && localBasePathOffset < linkInfoSize) {
                    StringBuilder pathBuilder = new StringBuilder();
                    int pos = localBasePathOffset;
                    
                    // Caminho local terminado em byte nulo
                    while (pos < linkInfoSize) {
                        byte b = linkInfo.get(pos);
                        if (b == 0) break;
                        // Each byte becomes the char of the same value 0–255, e.g. 0xE9 becomes é.
                        pathBuilder.append((char) (b & 0xFF));
                        pos++;
                    }
                    
                    String localPath = pathBuilder.toString();
                    if (!localPath.isEmpty()) {
                        File targetFile = new File(localPath);
                        // The path is returned only if it exists on this machine; otherwise the
                        // shortcut itself is returned.
                        if (targetFile.exists()) {
                            return targetFile;
                        }
                    }
                }
            }
            
            return lnkFile;
            
        } catch (Exception e) {
            return lnkFile;
        }
    }
}
