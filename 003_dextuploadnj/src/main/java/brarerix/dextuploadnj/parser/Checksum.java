package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;
import brarerix.dextuploadnj.NJSecurityUtil;
import brarerix.dextuploadnj.NJStringUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Keeps a 128-byte running sum of the body bytes and compares its Base64 form with the hash sent
 * by the client.
 */
class Checksum {
    private static final int CHECKSUM_SIZE = 128;

    private String clientHash;
    private String serverHash;
    private ByteBuffer currentChecksum;

    /**
     *  새로운 인스턴스를 초기화 합니다.
     */
    public Checksum() {
    }

    public String getClientHash() {
        return this.clientHash;
    }

    /**
     * Call this for each item before makeHash. It drops the last server hash and moves the sum
     * back to its first slot.
     */
    public void setClientHash(String hash) {
        this.clientHash = hash;
        this.serverHash = null;
        if (this.currentChecksum == null) {
            this.currentChecksum = ByteBuffer.allocate(CHECKSUM_SIZE);
        }
        else {
            // The sums of the last item are zeroed as well, so they don't carry into this one.
            Arrays.fill(this.currentChecksum.array(), (byte) 0);
            this.currentChecksum.clear();
        }
    }

    public String getServerHash() {
        return this.serverHash;
    }

    /**
     * 체크섬으로부터 체크섬 해쉬값을 만듭니다.
     * @param entityBody 본문의 내용이 담긴 버퍼입니다. 
     */
    public void makeHash(ByteBuffer entityBody) {
        if (this.currentChecksum == null) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: Checksum.makeHash] It is not prepared to make hash for the checksum.");
        }

        // Reads by absolute index, so entityBody's position is left where it was.
        int limit = entityBody.limit();
        for(int srcIndex = entityBody.position();srcIndex < limit;srcIndex += 1) {
            // Body bytes wrap round the 128 slots, and the slot position carries over between
            // calls. For example, the byte at overall index 129 adds into slot 1.
            if (this.currentChecksum.position() == this.currentChecksum.limit()) {
                this.currentChecksum.rewind();
            }
            int entityValue = (entityBody.get(srcIndex) & 0xFF);
            // The byte cast keeps each slot modulo 256, so 200 + 100 gives 44.
            currentChecksum.put((byte)((currentChecksum.get(this.currentChecksum.position()) & 0xFF) + entityValue % 256));
        }
    }

    /**
     * 체크섬의 유효성 검사를 수행합니다.
     * @return 체크섬의 검사 결과가 성공한 경우면 true이고 실패한 경우면 false입니다.
     */
    public boolean check() {

        if (NJStringUtil.isNullOrEmtpy(this.clientHash) || this.currentChecksum == null) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: Checksum.check] It is not prepared to check the checksum.");
        }

        // Encodes all 128 slots, however many body bytes were added.
        this.serverHash = NJSecurityUtil.encodeBase64(this.currentChecksum.array());

        return this.clientHash.equals(this.serverHash);
    }

}
