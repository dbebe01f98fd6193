#!/bin/bash
# Remakes the sample media of the content stand-in from the ini files beside them.
# Needs ffmpeg with libx264 and drawtext, and the DejaVu fonts.
set -e
cd "$(dirname "$0")/server_structure/selfie"
FONT=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf
COLORS=(red darkorange gold green teal blue purple magenta brown navy olive maroon)
FF="ffmpeg -v error -y"

# one line per ini section: "name key=value key=value ..."
sections() { awk '/^\[/ {if (s) print s; s = substr($0, 2, length($0) - 2); next}
    /=/ {gsub(/ /, ""); s = s " " $0} END {print s}' "$1"; }
label() {
    case $1 in
        VideoRecordOn) echo REC;; VideoRecordOff) echo STOP;; SoundRecordOff) echo MUTE;;
        SoundRecordOn) echo SOUND;; KidsModeOn) echo KIDS;; KidsModeOff) echo KIDS OFF;;
        OpenPlaylist) echo LIST;; TapJoyMoreGames) echo MORE;; BoobaPhoto) echo PHOTO;;
        Ex1_Selfie) echo SELFIE;; *) echo "${1^^}";;
    esac
}
text() { echo "drawtext=fontfile=$FONT:fontcolor=${3:-white}:fontsize=$2:text='$1'"; }

for dir in 1-0-0/*x*; do
    res=${dir#*/}; W=${res%x*}; H=${res#*x}; k=$((W / 240))

    # buttons.png: the atlas cut by buttons.ini, one coloured tile with a word per button
    f=""; i=0; AW=0; AH=0
    while read -r name rest; do
        eval "$rest"
        AW=$((src_left + width > AW ? src_left + width : AW)); AH=$((src_top + height > AH ? src_top + height : AH))
        f="$f,drawbox=x=$src_left:y=$src_top:w=$width:h=$height:color=${COLORS[i++]}:t=fill"
        f="$f,drawbox=x=$src_left:y=$src_top:w=$width:h=$height:color=white:t=$((2 * k))"
        f="$f,$(text "$(label "$action")" $((10 * k))):x=$src_left+($width-tw)/2:y=$src_top+($height-th)/2"
    done < <(sections "$dir/buttons.ini")
    $FF -f lavfi -i "color=c=black:s=${AW}x${AH}$f" -frames:v 1 "$dir/buttons.png"

    # video.mp4: 25 fps, tap zones as boxes, the running action's name and the frame number
    f="format=yuv420p"
    while read -r name rest; do
        unset left top width height; eval "$rest"
        [ "$type" = tap ] && f="$f,drawbox=x=$left:y=$top:w=$width:h=$height:color=pink:t=fill"
    done < <(sections "$dir/triggers.ini")
    i=0; last=0
    while read -r name rest; do
        eval "$rest"; last=$((end_time > last ? end_time : last))
        f="$f,$(text "$name" $((14 * k))):box=1:boxborderw=$((4 * k)):boxcolor=${COLORS[i++ % 12]}"
        f="$f:x=(w-tw)/2:y=(h-th)/2:enable='between(n,$start_time,$((end_time - 1)))'"
    done < <(sections "$dir/actions.ini")
    f="$f,$(text '%{n}' $((12 * k))):x=$((4 * k)):y=$((200 * k))"
    $FF -f lavfi -i "color=c=0x203040:s=${W}x${H}:r=25:d=$(((last + 25) / 25))" \
        -f lavfi -i anullsrc=r=44100:cl=mono -vf "$f" -shortest \
        -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 25 -keyint_min 25 -sc_threshold 0 -crf 30 \
        -c:a aac -b:a 32k -movflags +faststart "$dir/video.mp4"
done

# photo sprites (transparent), startup banner image, playlist preview
for n in 1 2; do
    $FF -f lavfi -i "color=c=black:s=160x240,drawbox=x=40:y=10:w=80:h=80:color=pink:t=fill,drawbox=x=20:y=100:w=120:h=130:color=${COLORS[n]}:t=fill,$(text "SPRITE $n" 18):x=(w-tw)/2:y=150,colorkey=black:0.01,format=rgba" \
        -frames:v 1 "photo_sprites/1/sprite$n.png"
done
$FF -f lavfi -i "color=c=0xFFC107:s=300x200,$(text 'SAMPLE BANNER' 28 black):x=(w-tw)/2:y=70,$(text 'tap to open' 18 black):x=(w-tw)/2:y=120" \
    -frames:v 1 banner/banner.png
$FF -f lavfi -i "color=c=0x455A64:s=320x180,$(text 'PREVIEW PLsample1_v01' 20):x=(w-tw)/2:y=(h-th)/2" \
    -frames:v 1 1-0-0/video_preview/PLsample1_v01.png
