/* JNI side of com.jalrato.odial.codecs.AudioCompressor: G.729 through libbcg729. */
#include <jni.h>
#include <stdint.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define FRAME_SAMPLES 80

/* AudioCompressor is a singleton, so one encoder and one decoder are kept here. */
static bcg729EncoderChannelContextStruct *encoder;
static bcg729DecoderChannelContextStruct *decoder;

JNIEXPORT void JNICALL Java_com_jalrato_odial_codecs_AudioCompressor_open(JNIEnv *env, jobject obj, jint vad)
{
	encoder = initBcg729EncoderChannel(vad ? 1 : 0);
	decoder = initBcg729DecoderChannel();
}

JNIEXPORT void JNICALL Java_com_jalrato_odial_codecs_AudioCompressor_close(JNIEnv *env, jobject obj)
{
	if (encoder)
		closeBcg729EncoderChannel(encoder);
	if (decoder)
		closeBcg729DecoderChannel(decoder);
	encoder = NULL;
	decoder = NULL;
}

/* Each 10 ms frame gives 10 bytes, 2 for a SID frame, or none when VAD drops it. */
JNIEXPORT jint JNICALL Java_com_jalrato_odial_codecs_AudioCompressor_encode(JNIEnv *env, jobject obj,
		jshortArray lin, jint offset, jbyteArray encoded, jint frames)
{
	jshort in[FRAME_SAMPLES];
	uint8_t out[10];
	uint8_t len;
	jint total = 0;
	int i;

	for (i = 0; i < frames; i++) {
		(*env)->GetShortArrayRegion(env, lin, offset + i * FRAME_SAMPLES, FRAME_SAMPLES, in);
		if ((*env)->ExceptionCheck(env))
			return total;
		bcg729Encoder(encoder, (int16_t *) in, out, &len);
		(*env)->SetByteArrayRegion(env, encoded, total, len, (jbyte *) out);
		if ((*env)->ExceptionCheck(env))
			return total;
		total += len;
	}
	return total;
}

/* length is one frame: 10 bytes, or 2 for a SID frame. */
JNIEXPORT jint JNICALL Java_com_jalrato_odial_codecs_AudioCompressor_decode___3BII_3S(JNIEnv *env, jobject obj,
		jbyteArray encoded, jint offset, jint length, jshortArray lin)
{
	uint8_t in[10] = {0};
	jshort out[FRAME_SAMPLES];

	if (length > 10)
		length = 10;
	(*env)->GetByteArrayRegion(env, encoded, offset, length, (jbyte *) in);
	if ((*env)->ExceptionCheck(env))
		return 0;
	bcg729Decoder(decoder, in, (uint8_t) length, 0, length == 2, 0, (int16_t *) out);
	(*env)->SetShortArrayRegion(env, lin, 0, FRAME_SAMPLES, out);
	return FRAME_SAMPLES;
}
