/* Stand-in for the phone's speaker and microphone, as a loopback: the microphone hears what the
 * speaker played, in order. */
typedef struct audio_dev audio_dev;

audio_dev *audio_open(void);
void audio_close(audio_dev *a);
/* Plays n bytes of 16-bit PCM; returns n. */
int audio_play(audio_dev *a, const void *data, int n);
/* Takes at most n bytes that the microphone heard; returns the count. */
int audio_record(audio_dev *a, void *data, int n);
