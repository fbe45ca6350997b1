/* Stand-in for the phone's speaker and microphone: a loopback, the microphone hears what was played. */
typedef struct audio_dev audio_dev;

audio_dev *audio_open(void);
void audio_close(audio_dev *a);
int audio_play(audio_dev *a, const void *data, int n);
int audio_record(audio_dev *a, void *data, int n);
